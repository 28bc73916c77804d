// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: @SubscribeEvent methods and lambdas, priorities, cancellation, generic events.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Type genericArg, Consumer<Event> call, long order) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private long counter;

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        // Only methods declared on this exact class are scanned, private ones included because
        // they are made accessible below; Forge's bus looks at public methods, inherited ones too,
        // so a private listener runs here but not there, and an inherited one runs there but not
        // here.
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Bad @SubscribeEvent method " + m + " on bus " + name);
            }
            m.setAccessible(true);
            Type param = m.getGenericParameterTypes()[0];
            Type generic = param instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
            Object self = isClass ? null : target;
            add(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], generic, e -> invoke(m, self, e));
        }
    }

    private static void invoke(Method m, Object self, Event e) {
        try {
            m.invoke(self, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error er) throw er;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        Consumer<Event> call = (Consumer<Event>) consumer;
        if (eventType == null) {
            // The event type of a lambda is erased: deliver every event and skip the ones its own cast refuses
            // (that cast stands in the lambda's hidden class, so the first frame shown is this one). A refused class
            // is remembered, so the cast doesn't turn hot (a hot cast throws without a stack trace).
            java.util.Set<Class<?>> refused = java.util.concurrent.ConcurrentHashMap.newKeySet();
            call = e -> {
                if (refused.contains(e.getClass())) return;
                try {
                    ((Consumer<Event>) consumer).accept(e);
                } catch (ClassCastException ex) {
                    StackTraceElement[] st = ex.getStackTrace();
                    if (st.length > 0 && !st[0].getClassName().equals(EventBus.class.getName())) throw ex;
                    refused.add(e.getClass());
                }
            };
        }
        add(priority, receiveCanceled, eventType == null ? Event.class : eventType, null, call);
    }

    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Type generic, Consumer<Event> call) {
        listeners.add(new Listener(priority, receiveCanceled, type, generic, call, counter++));
        listeners.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.type().isInstance(event)) continue;
            if (l.genericArg() != null && event instanceof GenericEvent<?> g && !l.genericArg().equals(g.getGenericType())) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.call().accept(event);
        }
        return event.isCanceled();
    }

    /** How many listeners are registered (the loader prints it). */
    public synchronized int listenerCount() {
        return listeners.size();
    }
}
