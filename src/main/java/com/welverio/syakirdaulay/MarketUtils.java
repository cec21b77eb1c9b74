package com.welverio.syakirdaulay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Builds and opens store links for the device's market app.
 */
final class MarketUtils
{
	private MarketUtils()
	{
	}

	static boolean isAmazonDevice()
	{
		return "Amazon".equalsIgnoreCase( Build.MANUFACTURER );
	}

	/**
	 * Returns the id parameter of a sublink such as "details?id=com.example.app&hl=en", or "".
	 */
	static String extractId( String sublink )
	{
		String id = Uri.parse( "market://" + sublink ).getQueryParameter( "id" );
		return (id != null) ? id : "";
	}

	/**
	 * The Play Store runs from API 8 on; older devices only have the old market app.
	 */
	static boolean hasLegacyMarket()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	/**
	 * Returns the link the old market app understands for the sublink, or "" when it has none: it
	 * knows app pages and publisher searches, but not developer pages by number.
	 */
	static String resolveLink( Context context, String sublink )
	{
		String id = extractId( sublink );
		if (sublink.startsWith( "details?" ))
		{
			return (id.length() > 0) ? "market://details?id=" + id : "";
		}
		if (sublink.startsWith( "developer?" ))
		{
			return (id.length() > 0) ? "market://search?q=pub:" + id : "";
		}
		if (sublink.startsWith( "dev?" ))
		{
			return "";
		}
		return "market://" + sublink;
	}

	/**
	 * Opens appLink, or webLink when no app handles it, or shows a toast when neither is handled.
	 */
	static void openLink( Context context, String appLink, String webLink )
	{
		if (!view( context, appLink ) && !view( context, webLink ))
		{
			Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
		}
	}

	private static boolean view( Context context, String link )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
		if (!(context instanceof Activity))
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		}
		if (intent.resolveActivity( context.getPackageManager() ) == null)
		{
			return false;
		}
		context.startActivity( intent );
		return true;
	}
}
