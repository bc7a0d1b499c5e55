/*
 * Base checked exception for request failures; it carries no message or data.
 */
package com.valrelia.client.app.network;

public class EDJError extends Exception {
}
