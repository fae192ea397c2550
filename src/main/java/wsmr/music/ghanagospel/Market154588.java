/*
 * Opens the store page named by the string resource Market154588_sublink. Amazon builds use the
 * app id, other alternate stores use a resolved link, and the default case uses Play. Each case
 * hands MarketLinks.openLink an app-scheme link plus a web URL.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.widget.Toast;

public class Market154588
{
	public void runIntent(Context context)
	{
	  //Store path that follows "market://" (e.g. "details?id=...")
	  String sublink = context.getApplicationContext().getResources().getString(R.string.Market154588_sublink);
	  
		if (MarketLinks.isAmazonMarket())
		{
			// An empty id cannot form an Amazon link, so a short toast is shown instead.
			String appId = MarketLinks.extractAppId(sublink);
			
			if (appId.length() > 0)
			{
				MarketLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}						
		}
		else if (MarketLinks.isAlternateMarket())
		{		
			String marketLink = MarketLinks.resolveAlternateMarketLink(context, sublink);
			
			// A null or empty resolved link does nothing, with no message.
			if (marketLink != null && !marketLink.equals(""))
			{
				MarketLinks.openLink(context, marketLink, marketLink);
			}
		}
		else
		{
		  String webUrl = !(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? 
		      sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink : "http://play.google.com/store/apps/" + sublink;		  
      MarketLinks.openLink(context, "market://" + sublink, webUrl);
		} 
	}
}
