/*
 * Declares a package-private class with no fields or methods.
 */
package com.pelvalia.adapter;

class EmptyHolder {
    
}
