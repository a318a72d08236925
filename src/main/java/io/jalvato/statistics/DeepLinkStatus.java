/*
 * Process-wide StateOwner over IDLE and DEEP_LINK_CLICKED, created eagerly and set to IDLE by its
 * constructor, so once(IDLE, ...) fires immediately until the state changes.
 */
package io.jalvato.statistics;

import io.jalvato.internal.StateOwner;

public class DeepLinkStatus extends StateOwner<DeepLinkStatus.State> {
    private static DeepLinkStatus instance = new DeepLinkStatus();

    public static DeepLinkStatus getInstance() {
        return instance;
    }

    DeepLinkStatus() {
        clear();
    }

    public void clear() {
        setState(State.IDLE);
    }

    public enum State {
        IDLE, DEEP_LINK_CLICKED
    }
}
