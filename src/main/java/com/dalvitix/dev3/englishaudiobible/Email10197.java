/*
 * Reads an address, subject and body from string resources through the application context and
 * passes them to ExternalLinkHelper.sendEmail. It then records an analytics event with the address
 * and subject, and logs an "Email" item.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.content.res.Resources;

/**
 * Starts an email with the configured address, subject and text.
 */
public class Email10197 {
   public void runIntent(Context context) {
      Resources res = context.getApplicationContext().getResources();
      String intentUrl = res.getString(R.string.Email10197_address);
      String subject = res.getString(R.string.Email10197_subject);

      ExternalLinkHelper.sendEmail(context, intentUrl, subject, res.getString(R.string.Email10197_text));
      Analytics.trackEvent("Email", intentUrl, subject);
      Analytics.logItem("Email");
   }

}
