// Stand-in for the Facebook SDK's HttpMethod (graph service); see README, stubs/.
package com.facebook;

public enum HttpMethod { GET, POST }
