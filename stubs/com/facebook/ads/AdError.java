// Stand-in for the Facebook Audience Network ad SDK, an ad service that is not rebuilt here.
package com.facebook.ads;

public class AdError {
}
