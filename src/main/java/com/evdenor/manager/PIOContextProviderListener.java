package com.evdenor.manager;

import java.util.Map;

/**
 * Gives the values that describe this device or app for a request.
 */
public interface PIOContextProviderListener {

    Map<String, String> provideContext(PIOContextType type);
}
