/*
 * An abstract class that declares no fields, constructors or methods.
 */
package com.fendefen.videocompress.helpers;

public abstract class e_2 {
}
