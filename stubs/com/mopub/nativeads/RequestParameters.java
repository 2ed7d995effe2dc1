// Stand-in for the native-ad network's ad request parameters: none are used.
package com.mopub.nativeads;

public class RequestParameters
{
    public static class Builder
    {
        public RequestParameters build()
        {
            return new RequestParameters();
        }
    }
}
