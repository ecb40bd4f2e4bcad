/*
 * Opens the store page named by a string resource, choosing Amazon, another store or Google Play
 * from MarketHelper's build checks. Each branch hands MarketHelper.openUri an app URI plus a web
 * fallback URI.
 */
package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.widget.Toast;

public class Market239773
{
    public void runIntent(Context context)
    {
        Context appcontext = context.getApplicationContext();
        String sublink = appcontext.getResources().getString(R.string.Market239773_sublink);
        
        if (MarketHelper.isAmazonBuild()) // running amazon release
        {
            String params = MarketHelper.toAmazonParams(sublink);
            final String targetUriAmazonMarketApp = "amzn://apps/";
            final String targetUriAmazonMarketWeb = "http://www.amazon.com/gp/mas/dl/";
            // When the sublink yields no Amazon parameters, the user gets a toast instead of a
            // link.
            if (params.length() > 0)
                MarketHelper.openUri(context, targetUriAmazonMarketApp + params, targetUriAmazonMarketWeb + params);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketHelper.isOtherStoreBuild())
        {
            sublink = MarketHelper.resolveStoreLink(context, sublink);
            // A null or empty resolved link leaves the method doing nothing.
            if (sublink != null && !sublink.equals(""))
                MarketHelper.openUri(context, sublink, sublink);
        }
        else // running Google Play release
        {
            String targetUriPrefix = "market://";
            // The app URI is fixed here with the market scheme, before the prefix is reassigned
            // for the web URI.
            final String targetUriMarketApp = targetUriPrefix + sublink;
            // For example, "details?id=x" takes the Play web apps path over http; "dev?" takes the
            // apps path over https; any other sublink takes the plain store path.
            if ((!sublink.startsWith("details?")) && (!sublink.startsWith("developer?")))
            {
                if (sublink.startsWith("dev?"))
                {
                    targetUriPrefix = "https://play.google.com/store/apps/";
                }
                else
                {
                    targetUriPrefix = "http://play.google.com/store/";
                }
            }
            else
            {
                targetUriPrefix = "http://play.google.com/store/apps/";
            }
            
            final String targetUriMarketWeb = targetUriPrefix + sublink;
            
            MarketHelper.openUri(context, targetUriMarketApp, targetUriMarketWeb);
        }
    }
}
