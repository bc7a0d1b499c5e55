package com.valrelia.client.app.common.account;

/**
 * An account as the account manager hands it to its listeners.
 */
public interface IAccount {
}
