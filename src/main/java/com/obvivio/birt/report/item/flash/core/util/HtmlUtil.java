package com.obvivio.birt.report.item.flash.core.util;

/**
 * HTML text helpers.
 */
public class HtmlUtil
{

	private HtmlUtil( )
	{
	}

	/**
	 * Escapes &amp; &lt; &gt; &quot; and ' so the text can stand in an HTML attribute.
	 */
	public static String encode( String text )
	{
		if ( text == null )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder( text.length( ) );
		for ( char c : text.toCharArray( ) )
		{
			switch ( c )
			{
				case '&' :
					sb.append( "&amp;" );
					break;
				case '<' :
					sb.append( "&lt;" );
					break;
				case '>' :
					sb.append( "&gt;" );
					break;
				case '"' :
					sb.append( "&quot;" );
					break;
				case '\'' :
					sb.append( "&#39;" );
					break;
				default :
					sb.append( c );
			}
		}
		return sb.toString( );
	}
}
