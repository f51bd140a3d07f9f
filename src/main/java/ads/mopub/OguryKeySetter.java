package ads.mopub;

/**
 * Sets the Ogury key and derives the enabled flag from it.
 */
public class OguryKeySetter {
    /**
     * Sets the ogury id which will also enable ogury sdk
     * @param key ogury asset key
     */
    public static void setOguryKey(String key){
        AdConfig.oguryKey = key;
        // The key must not be null. An empty key disables Ogury, and any other key enables it.
        if(key.length() == 0){
            AdConfig.oguryEnabled = false;
        }else{
            AdConfig.oguryEnabled = true;
        }
    }
}
