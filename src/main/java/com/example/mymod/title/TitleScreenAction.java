/*
 * Requests the title screen can send to the service.
 */
package com.example.mymod.title;

public enum TitleScreenAction {
    OPEN,
    ENABLE_AUTO,
    EQUIP,
    HIDE
}
