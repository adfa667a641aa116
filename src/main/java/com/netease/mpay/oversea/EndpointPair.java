/*
 * Holds two AgreementLink values, primary and secondary, as public fields.
 */
package com.netease.mpay.oversea;

public class EndpointPair {
    public AgreementLink primary;
    public AgreementLink secondary;
}
