package com.obvivio.birt.report.item.flash.core;

import com.ibm.icu.util.ULocale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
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
}
