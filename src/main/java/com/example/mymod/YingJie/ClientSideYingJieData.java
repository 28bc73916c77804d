package com.example.mymod.YingJie;

/**
 * Holds two static client-side flags, both false until their setters are called; this class never
 * resets them by itself.
 */
public class ClientSideYingJieData {
    private static boolean isAscended = false;
    private static boolean hasMengZhao = false;
    public static boolean hasMengZhao() {
        return ClientSideYingJieData.hasMengZhao;
    }
    public static void setHasMengZhao(boolean hasMengZhao) {
        ClientSideYingJieData.hasMengZhao = hasMengZhao;
    }
    public static boolean isAscended() {
        return isAscended;
    }
    public static void setAscended(boolean ascended) {
        isAscended = ascended;
    }
}
