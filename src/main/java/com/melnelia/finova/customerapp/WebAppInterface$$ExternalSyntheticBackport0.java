/*
 * Declares an empty public final class in the customerapp package, with no members.
 */
package com.melnelia.finova.customerapp;

public final class WebAppInterface$$ExternalSyntheticBackport0 {}
