/*
 * Names the two platforms PlayerConfig chooses between by package name.
 */
package com.pelvalia.player;

public enum Platform
{
    SDK, LAYAR,
}
