/*
 * Holds STREAM alone, so every switch on it has one case.
 */
package com.dralerio.lagukenanganpanbers;

/**
 * How the screens play their tracks.
 */
enum PlayerType {
    STREAM
}
