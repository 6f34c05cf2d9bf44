package com.obvivio.birt.report.item.flash.core;

import com.ibm.icu.util.ULocale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterOutputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;

/**
 * Starts BIRT with the plug-in registered from target/classes, as the report runner does.
 */
public class BirtTestSupport
{

	private static IReportEngine engine;

	public static synchronized IReportEngine engine( ) throws Exception
	{
		if ( engine == null )
		{
			EngineConfig config = new EngineConfig( );
			Platform.startup( config );
			IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
			engine = factory.createReportEngine( config );
		}
		return engine;
	}

	public static SessionHandle session( ) throws Exception
	{
		engine( );
		return new DesignEngine( new DesignConfig( ) ).newSessionHandle( ULocale.ENGLISH );
	}

	public static ReportDesignHandle openExample( String name ) throws Exception
	{
		return session( ).openDesign( example( name ) );
	}

	public static String example( String name )
	{
		return new File( "examples", name ).getAbsolutePath( );
	}

	/**
	 * Runs and renders an example into dir (its movies into dir/image) and returns the output.
	 */
	public static String render( String name, String format, Map<String, ?> params,
			Path dir ) throws Exception
	{
		IRunAndRenderTask task = engine( ).createRunAndRenderTask( engine( ).openReportDesign( example( name ) ) );
		task.setParameterValues( params );
		HTMLRenderOption option = new HTMLRenderOption( );
		Path output = dir.resolve( "report." + format );
		option.setOutputFileName( output.toString( ) );
		option.setOutputFormat( format );
		option.setImageDirectory( dir.resolve( "image" ).toString( ) );
		task.setRenderOption( option );
		task.run( );
		task.close( );
		return "pdf".equals( format ) ? "" : Files.readString( output );
	}

	public static byte[] sample( ) throws Exception
	{
		return Files.readAllBytes( Path.of( "examples", "sample.swf" ) );
	}

	/**
	 * The text of a compressed movie: everything after its 8-byte header, inflated.
	 */
	public static String movieText( byte[] movie ) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		InflaterOutputStream out = new InflaterOutputStream( bos );
		out.write( movie, 8, movie.length - 8 );
		out.close( );
		return bos.toString( StandardCharsets.ISO_8859_1 );
	}

	/**
	 * The rows of a wrapper movie, each as its cells joined by commas, in the order its next()
	 * hands them out: after the push of "data" that follows the last "_rs", each row pushes its
	 * cells as strings last column first, then the column count and InitArray.
	 */
	public static List<String> rows( byte[] movie ) throws Exception
	{
		String text = movieText( movie );
		Matcher row = Pattern.compile( "((?:\u0096..\u0000[^\u0000]*\u0000)+)\u0096\u0005\u0000\u0007.\u0000\u0000\u0000B",
				Pattern.DOTALL ).matcher( text.substring( text.indexOf( "data\u0000", text.lastIndexOf( "_rs\u0000" ) ) + 5 ) );
		List<String> rows = new ArrayList<String>( );
		while ( row.find( ) )
		{
			List<String> cells = new ArrayList<String>( );
			Matcher cell = Pattern.compile( "\u0096..\u0000([^\u0000]*)\u0000", Pattern.DOTALL )
					.matcher( row.group( 1 ) );
			while ( cell.find( ) )
			{
				cells.add( 0, cell.group( 1 ) );
			}
			rows.add( String.join( ",", cells ) );
		}
		return rows;
	}
}
