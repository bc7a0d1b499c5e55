/*
 * A callback interface that takes one value of type T and returns nothing.
 */
package com.valrelia.client.app.utils.actions;

/**
 * Something to do with one value.
 */
public interface Action1<T> {
	void run(T item);
}
