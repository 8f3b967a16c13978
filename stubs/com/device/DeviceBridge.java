package com.device;

/**
 * Stand-in for the device channel of an outside SDK. Only GameView's field names the type; nothing
 * calls a member, so it holds none.
 */
public class DeviceBridge {
}
