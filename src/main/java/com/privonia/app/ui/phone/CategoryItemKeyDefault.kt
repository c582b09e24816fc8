package com.privonia.app.ui.phone

// Yields no value for any item.
public object CategoryItemKeyDefault : Function1<Any?, Void?> {
    /**
     * Returns null for every item, including a null item.
     */
    public override operator fun invoke(item: Any?): Void? {
        return null;
    }
}
