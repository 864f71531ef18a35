/*
 * An abstract class that declares no fields, constructors or methods.
 */
package com.fendefen.videocompress.service;

public abstract class a_2 {
}
