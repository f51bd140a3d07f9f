/*
 * Underlined clickable text span that opens its link in a viewing activity, started through the
 * owning RemoveAdsDecisionFragment.
 */
package app.onboarding.updates;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public final String link;
    public final RemoveAdsDecisionFragment fragment;

    public LinkSpan(final RemoveAdsDecisionFragment removeAdsDecisionFragment, final String link) {
        this.fragment = removeAdsDecisionFragment;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        try {
            this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://" + this.link)));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(true);
    }
}
