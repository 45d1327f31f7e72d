// Stand-in for AppLovin MAX's MaxError (the stand-in ads never fail).
package com.applovin.mediation;

public interface MaxError {
}
