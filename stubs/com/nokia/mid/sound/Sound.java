/*
 * Stand-in for the handset's Nokia sound API (com.nokia.mid.sound.Sound), which no registry
 * serves. The game only names it as the type of Tie.sound and never plays anything.
 */
package com.nokia.mid.sound;

public class Sound {
}
