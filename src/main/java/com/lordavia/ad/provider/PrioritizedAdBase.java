/*
 * Puts a protected priority field, default 2, on top of AdBase.
 */
package com.lordavia.ad.provider;

public abstract class PrioritizedAdBase extends AdBase {
    protected int priority = 2;
}
