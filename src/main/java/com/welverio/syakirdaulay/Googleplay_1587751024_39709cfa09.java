package com.welverio.syakirdaulay;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens a link in the market app.
 */
public class Googleplay_1587751024_39709cfa09
{

	public void runIntent( Context context )
	{
		final Context appContext = context.getApplicationContext();
		final String sublink = appContext.getResources().getString(R.string.Googleplay_1587751024_39709cfa09_sublink);

		if (MarketUtils.isAmazonDevice())
		{
			String appId = MarketUtils.extractId( sublink );

			// An empty id opens nothing and shows a short toast instead.
			if (appId.length() > 0)
			{
				String appLink = "amzn://apps/" + appId;
				String webLink = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketUtils.openLink( context, appLink, webLink );
			}
			else
			{
				Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
			}

			return;
		}

		if (MarketUtils.hasLegacyMarket())
		{
			String link = MarketUtils.resolveLink( context, sublink );
			// A null or empty result opens nothing and shows no message.
			if (link != null && !link.equals( "" ))
			{
				MarketUtils.openLink( context, link, link );
			}
			return;
		}

		if (!sublink.startsWith( "details?" ) && !sublink.startsWith( "developer?" ))
		{
			if (sublink.startsWith( "dev?" ))
			{
				String webLink = "https://play.google.com/store/apps/" + sublink;
				MarketUtils.openLink( context, "market://" + sublink, webLink );
				return;
			}

			String webLink = "http://play.google.com/store/" + sublink;
			MarketUtils.openLink( context, "market://" + sublink, webLink );
			return;
		}

		String webLink = "http://play.google.com/store/apps/" + sublink;
		MarketUtils.openLink( context, "market://" + sublink, webLink );
	}
}
