package com.lanteren.vpn.utils;

/**
 * Event posted when the app returns to the foreground on the home screen.
 */
public class AdsPlaceholder {
}
