/*
 * Holds a display name paired with an Intent; the no-argument constructor gives the name "Empty"
 * and a blank Intent.
 */
package prireto.samsung.galaxy.siii;

import android.content.Intent;

public class NameIntentPair {
    
    private String name;
    private Intent intent;
    
    public NameIntentPair() {
        name = "Empty";
        intent = new Intent();
    }
    
    public NameIntentPair(String n, Intent i) {
        name = n;
        intent = i;
    }
    
    public String getName() {
        return name;
    }
    
    public Intent getIntent() {
        return intent;
    }
}
