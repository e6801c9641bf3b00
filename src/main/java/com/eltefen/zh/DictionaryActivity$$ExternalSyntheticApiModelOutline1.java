/*
 * Declares another empty abstract class with no fields or methods.
 */
package com.eltefen.zh;

public abstract class DictionaryActivity$$ExternalSyntheticApiModelOutline1 {
}
