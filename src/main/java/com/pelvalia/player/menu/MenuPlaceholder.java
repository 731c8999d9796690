/*
 * Declares an empty package-private class with no members and no behaviour.
 */
package com.pelvalia.player.menu;

class MenuPlaceholder {
}
