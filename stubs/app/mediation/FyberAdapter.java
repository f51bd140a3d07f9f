// Stand-in for the Fyber mediation adapter of MoPub (the app's app.mediation.FyberAdapter, not served
// on Maven Central here): only its class name is used, to name the network in MoPub's SDK
// configuration; it initialises nothing and no ad is shown.
package app.mediation;

public class FyberAdapter {
}
