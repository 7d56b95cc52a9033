/*
 * An enum with the single constant STREAM.
 */
package com.Minevia.music;

/** How audio is played: STREAM plays through the app's own MediaPlayer service. */
public enum PlayerType {
    STREAM
}
