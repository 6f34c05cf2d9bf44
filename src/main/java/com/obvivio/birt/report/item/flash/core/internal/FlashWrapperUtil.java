/*
 * Produces the script half of a Flash wrapper in one of two forms. createWrapperContent is the
 * entry point. When the document allows ActionScript 3 and the compiler extension class loads, it
 * fills the script templates read from classpath resources with the user content and the
 * DataAccessor rows, and uses reflection to have the extension compile them to the output stream.
 * Otherwise, or if that path throws, it adds AS2 action records to the SwfDocument in a fixed
 * order: the records that define LocalDataObject and DataConnection under
 * _global.com.actuate.data, then a record that stores the rows as _localData, then a content layer
 * that hands userContent to GetURL2. The loaded templates sit in static fields shared by the AS3
 * helpers.
 */
package com.obvivio.birt.report.item.flash.core.internal;

import com.obvivio.birt.report.item.flash.core.util.SecurityUtil;
import com.obvivio.swift.SwfConstants;
import com.obvivio.swift.SwfDocument;
import com.obvivio.swift.elements.Layer;
import com.obvivio.swift.records.ActionBlock;
import com.obvivio.swift.records.RegisterParam;
import com.obvivio.swift.records.actions.ActionCallFunction;
import com.obvivio.swift.records.actions.ActionDecrement;
import com.obvivio.swift.records.actions.ActionDefineFunction2;
import com.obvivio.swift.records.actions.ActionDefineLocal;
import com.obvivio.swift.records.actions.ActionEquals2;
import com.obvivio.swift.records.actions.ActionGetMember;
import com.obvivio.swift.records.actions.ActionGetURL2;
import com.obvivio.swift.records.actions.ActionGetVariable;
import com.obvivio.swift.records.actions.ActionGreater;
import com.obvivio.swift.records.actions.ActionInitArray;
import com.obvivio.swift.records.actions.ActionInitObject;
import com.obvivio.swift.records.actions.ActionNewMethod;
import com.obvivio.swift.records.actions.ActionNewObject;
import com.obvivio.swift.records.actions.ActionNot;
import com.obvivio.swift.records.actions.ActionPop;
import com.obvivio.swift.records.actions.ActionPush;
import com.obvivio.swift.records.actions.ActionReturn;
import com.obvivio.swift.records.actions.ActionSetMember;
import com.obvivio.swift.records.actions.ActionSetVariable;
import com.obvivio.swift.records.actions.ActionStoreRegister;
import com.obvivio.swift.records.actions.ActionTypeOf;
import com.obvivio.swift.records.actions.blocks.FlowActionBlock;
import com.obvivio.swift.records.actions.blocks.IFActionBlock;
import com.obvivio.swift.records.actions.blocks.IFElseActionBlock;
import com.obvivio.swift.tags.DoAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Builds the script side of a Flash wrapper. It emits ActionScript 3 sources for the optional
 * compiler extension, or hand-assembled AS2 action records that define
 * com.obvivio.data.LocalDataObject and DataConnection and the _localData row set they read.
 */
@SuppressWarnings( "nls" )
public class FlashWrapperUtil implements SwfConstants
{

	/**
	 * Shared by every helper here; read and close failures are logged at SEVERE rather than
	 * thrown.
	 */
	private static final Logger logger = Logger.getLogger( FlashWrapperUtil.class.getName( ) );

	// global properties.
	private static final String NAMESPACE_COM = "_global.com";
	/**
	 * Dotted global paths that registerAS2DataAPIs creates one level at a time; the data path is
	 * also read when the row set is stored and by getDataObject.
	 */
	private static final String NAMESPACE_COM_ACTUATE = "_global.com.actuate";
	private static final String NAMESPACE_COM_ACTUATE_DATA = "_global.com.actuate.data";

	/**
	 * The first two are preload names handed to ActionDefineFunction2; the SWF format preloads
	 * them into registers starting at 1 in that order. The next two are register parameter names.
	 */
	private static final String CONST_THIS = "this";
	private static final String CONST_ARGUMENTS = "arguments";
	private static final String CONST_NAME = "name";
	private static final String CONST_OPTIONS = "options";
	private static final String TYPE_OBJECT = "Object";
	private static final String TYPE_NUMBER = "number";
	/**
	 * Member names under which the constructors are stored on the data namespace object, and
	 * looked up again by getDataObject.
	 */
	private static final String TYPE_LOCALDATAOBJECT = "LocalDataObject";
	private static final String TYPE_DATACONNECTION = "DataConnection";
	/**
	 * These property names are written by registerAS2LocalData and the LocalDataObject constructor
	 * and read by next and getValue, so a rename must reach all of those places.
	 */
	private static final String PROP_PROTOTYPE = "prototype";
	private static final String PROP_LOCALDATA = "_localData";
	private static final String PROP_CURRENTROW = "_currentRow";
	private static final String PROP_COUNT = "_count";
	private static final String PROP_POS = "_pos";
	private static final String PROP_METADATA = "metaData";
	private static final String PROP_RESULTSET = "resultSet";
	private static final String PROP_COLUMN_COUNT = "columnCount";
	private static final String PROP_COLUMN_NAMES = "columnNames";
	private static final String PROP_COLUMN_TYPES = "columnTypes";
	private static final String PROP_COLUMN_NAMES_MAP = "columnNamesMap";
	private static final String PROP_ISEMPTY = "isEmpty";
	private static final String PROP_DATA = "data";
	private static final String MTD_HASNEXT = "hasNext";
	private static final String MTD_NEXT = "next";
	private static final String MTD_GETVALUE = "getValue";
	private static final String MTD_GETDATAOBJECT = "getDataObject";

	// placeholders in the script templates.
	private static final String MAIN_USER_CONTENT_PLACE_HOLDER = "<<@userContent@>>";
	/**
	 * Each placeholder is passed to String.replaceFirst as a regular expression, so only its first
	 * match is replaced; the current texts hold no regex metacharacters.
	 */
	private static final String LOCALDATA_COLUMN_COUNT_PLACE_HOLDER = "<<@columnCount@>>";
	private static final String LOCALDATA_COLUMN_NAMES_PLACE_HOLDER = "<<@columnNames@>>";
	private static final String LOCALDATA_COLUMN_TYPES_PLACE_HOLDER = "<<@columnTypes@>>";
	private static final String LOCALDATA_COLUMN_NAMES_MAP_PLACE_HOLDER = "<<@columnNamesMap@>>";
	private static final String LOCALDATA_ISEMPTY_PLACE_HOLDER = "<<@isEmpty@>>";
	private static final String LOCALDATA_DATA_PLACE_HOLDER = "<<@data@>>";

	/**
	 * Template texts, null until ensureCodeCache runs; the preprocess methods and the
	 * includeSource calls dereference them.
	 */
	private static String code_MainTimeline = null;
	private static String code_DataConnection = null;
	private static String code_IDataObject = null;
	private static String code_LocalDataObject = null;
	private static String code_LocalData = null;

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private FlashWrapperUtil( )
	{
	}

	/**
	 * Returns one flow block that creates the namespace objects if absent and then defines the
	 * LocalDataObject and DataConnection constructors with their prototype methods. Each
	 * definition keeps the same stack shape: a local name, the namespace object, the member name
	 * and the function, so that SetMember installs the constructor and DefineLocal binds the local
	 * to its prototype.
	 */
	private static ActionBlock registerAS2DataAPIs( int version )
			throws IOException
	{
		// Every nested block is built with the same SWF version so the action encodings agree.
		FlowActionBlock block = new FlowActionBlock( version );

		// checks and creates com object if it doesn't exist.
		IFActionBlock checkCom = new IFActionBlock( version );
		// GetVariable resolves the dotted path; Not turns an undefined or missing object into
		// true, so the body runs only when the path is absent.
		checkCom.addConditionAction( new ActionPush( NAMESPACE_COM ) ); // push
																		// "_global.com"
		checkCom.addConditionAction( new ActionGetVariable( ) );
		checkCom.addConditionAction( new ActionNot( ) );

		checkCom.addIFAction( new ActionPush( NAMESPACE_COM ) ); // push
																	// "_global.com"
		checkCom.addIFAction( new ActionPush( 0L ) );
		// NewObject pops the type name "Object" and then the argument count 0, giving a new empty
		// Object; SetVariable stores it under the path pushed first in this body.
		checkCom.addIFAction( new ActionPush( TYPE_OBJECT ) );
		checkCom.addIFAction( new ActionNewObject( ) );
		checkCom.addIFAction( new ActionSetVariable( ) );

		// checks and creates com.obvivio object if not exists.
		IFActionBlock checkActuate = new IFActionBlock( version );
		// Same check-then-create pattern, one level deeper.
		checkActuate.addConditionAction( new ActionPush( NAMESPACE_COM_ACTUATE ) ); // push
																					// "_global.com.actuate"
		checkActuate.addConditionAction( new ActionGetVariable( ) );
		checkActuate.addConditionAction( new ActionNot( ) );

		checkActuate.addIFAction( new ActionPush( NAMESPACE_COM_ACTUATE ) ); // push
																				// "_global.com.actuate"
		checkActuate.addIFAction( new ActionPush( 0L ) );
		checkActuate.addIFAction( new ActionPush( TYPE_OBJECT ) );
		checkActuate.addIFAction( new ActionNewObject( ) );
		checkActuate.addIFAction( new ActionSetVariable( ) );

		// checks and creates com.obvivio.data object if not exists.
		IFActionBlock checkData = new IFActionBlock( version );
		checkData.addConditionAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) ); // push
																						// "_global.com.actuate.data"
		checkData.addConditionAction( new ActionGetVariable( ) );
		checkData.addConditionAction( new ActionNot( ) );

		checkData.addIFAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) ); // push
																				// "_global.com.actuate.data"
		checkData.addIFAction( new ActionPush( 0L ) );
		checkData.addIFAction( new ActionPush( TYPE_OBJECT ) );
		checkData.addIFAction( new ActionNewObject( ) );
		checkData.addIFAction( new ActionSetVariable( ) );

		// Order matters: each SetVariable on a dotted path needs its parent object, so com must
		// exist before com.obvivio, and com.obvivio before com.obvivio.data.
		block.addAction( checkCom );
		block.addAction( checkActuate );
		block.addAction( checkData );

		// defines LocalDataObject type.
		// 1. push the local variable name.
		block.addAction( new ActionPush( "_ldo" ) );
		// 2. push the namespace object.
		block.addAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) );
		// "_ldo" was pushed first and sits under the namespace object, so it is what remains on
		// the stack after SetMember has consumed the object, the name and the function.
		block.addAction( new ActionGetVariable( ) );
		// 3. push the type name, and do the definition.
		block.addAction( new ActionPush( TYPE_LOCALDATAOBJECT ) );

		// define the constructor here.
		FlowActionBlock ldoConstructCodeBlock = new FlowActionBlock( version );
		// sets the parameter as _localData.
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoConstructCodeBlock.addAction( new ActionPush( PROP_LOCALDATA ) ); // push
																				// "_localData"
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push localData
		// SetMember pops the value, the name and the object in that order, so this performs
		// this._localData = localData.
		ldoConstructCodeBlock.addAction( new ActionSetMember( ) );
		// inits _currentRow property with nil value.
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoConstructCodeBlock.addAction( new ActionPush( PROP_CURRENTROW ) ); // push
																				// _currentRow
		ldoConstructCodeBlock.addAction( new ActionPush( ) ); // push undefined
		// An undefined _currentRow makes getValue return undefined until next has been called.
		ldoConstructCodeBlock.addAction( new ActionSetMember( ) );
		//assigns the count and pos property of localData
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) );  // push this
		// The if/else below leaves exactly one value on the stack, which the SetMember after it
		// stores as this._count.
		ldoConstructCodeBlock.addAction( new ActionPush( PROP_COUNT ) ); // push _count
		// _count is 0 when localData is missing or its resultSet is empty,
		// otherwise localData.resultSet.data.length.
		IFElseActionBlock checkNull = new IFElseActionBlock( version );
		// The condition is localData itself, so an undefined or null argument takes the else
		// branch and yields 0.
		checkNull.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); //push localData
		
		// Reached only for a present localData: yields 0 when resultSet.isEmpty is true, else
		// resultSet.data.length.
		IFElseActionBlock checkEmpty = new IFElseActionBlock( version );
		checkEmpty.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push localData
		checkEmpty.addConditionAction( new ActionPush( PROP_RESULTSET ) );
		checkEmpty.addConditionAction( new ActionGetMember( ) );
		checkEmpty.addConditionAction( new ActionPush( PROP_ISEMPTY ) );
		checkEmpty.addConditionAction( new ActionGetMember( ) );
		checkEmpty.addIFAction( new ActionPush( 0L ) ); // push 0
		checkEmpty.addElseAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push localData
		checkEmpty.addElseAction( new ActionPush( PROP_RESULTSET ) );
		checkEmpty.addElseAction( new ActionGetMember( ) );
		checkEmpty.addElseAction( new ActionPush( PROP_DATA ) );
		checkEmpty.addElseAction( new ActionGetMember( ) );
		checkEmpty.addElseAction( new ActionPush( "length" ) );
		checkEmpty.addElseAction( new ActionGetMember( ) );

		// The inner if/else is nested as the true branch so that length is never read from a
		// missing localData.
		checkNull.addIFAction( checkEmpty );
		checkNull.addElseAction( new ActionPush( 0L ) );
        
		ldoConstructCodeBlock.addAction( checkNull );
		
		// Completes this._count with the this and "_count" pushed before the branches.
		ldoConstructCodeBlock.addAction( new ActionSetMember( ) );
		// _pos starts at _count and next counts it down, so hasNext is false at once for an empty
		// set.
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push this
		ldoConstructCodeBlock.addAction( new ActionPush( PROP_POS ) ); // push _pos
		ldoConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push this
		ldoConstructCodeBlock.addAction( new ActionPush( PROP_COUNT ) ); // push _count
		ldoConstructCodeBlock.addAction( new ActionGetMember( ) );
		ldoConstructCodeBlock.addAction( new ActionSetMember( ) );

		// A null name makes DefineFunction2 push an anonymous function instead of binding a name.
		// localData arrives in register 2, this is preloaded into register 1, and 3 registers are
		// allocated. The size passed must be the byte size of the body block added right after the
		// definition.
		ActionDefineFunction2 ldoConstruct = new ActionDefineFunction2( null,
				new RegisterParam[] {
					new RegisterParam( 2, "localData" )
				},
				ldoConstructCodeBlock.getSize( ),
				3,
				new String[] {
					CONST_THIS
				} ); // define the constructor of the LocalDataObject.

		// The body has to follow its definition immediately, because the definition records its
		// size.
		block.addAction( ldoConstruct );
		block.addAction( ldoConstructCodeBlock );

		// StoreRegister copies the function to register 0 without popping it, so prototype can
		// still be read after SetMember consumes the function.
		block.addAction( new ActionStoreRegister( 0 ) ); // store the
																			// function to register.
		block.addAction( new ActionSetMember( ) ); // is used to define
																	// the function.
		block.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 0 ) ); // push
																							// register
		block.addAction( new ActionPush( PROP_PROTOTYPE ) ); // push
																					// prototype
		block.addAction( new ActionGetMember( ) );
		// Pops the prototype and the "_ldo" pushed at the start, so each later method definition
		// reaches LocalDataObject.prototype through the local _ldo.
		block.addAction( new ActionDefineLocal( ) ); // defines the
																					// prototype.

		// defines LocalDataObject.hasNext.
		block.addAction( new ActionPush( "_ldo" ) ); // push "_ldo"
		// Leaves prototype and "hasNext" on the stack for the SetMember that follows the function.
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( MTD_HASNEXT ) );
		FlowActionBlock ldoHasNextCodeBlock = new FlowActionBlock( version );

		// returns whether _pos is greater than 0.
		ldoHasNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoHasNextCodeBlock.addAction( new ActionPush( PROP_POS ) );
		ldoHasNextCodeBlock.addAction( new ActionGetMember( ) );
		ldoHasNextCodeBlock.addAction( new ActionPush( 0L ) );
		// Greater pops 0 and then _pos and pushes _pos > 0; with 3 rows it is true for _pos 3, 2
		// and 1 and false at 0.
		ldoHasNextCodeBlock.addAction( new ActionGreater( ) );
		ldoHasNextCodeBlock.addAction( new ActionReturn( ) );

		// No parameters and 2 registers, register 1 holding the preloaded this.
		ActionDefineFunction2 ldoHasNext = new ActionDefineFunction2( null,
				null,
				ldoHasNextCodeBlock.getSize( ),
				2,
				new String[] {
					CONST_THIS
				} );
		block.addAction( ldoHasNext );
		block.addAction( ldoHasNextCodeBlock );

		// Installs the function as prototype.hasNext.
		block.addAction( new ActionSetMember( ) );

		// defines LocalDataObject.next.
		block.addAction( new ActionPush( "_ldo" ) ); // push "_ldo"
		// next decrements _pos and then sets _currentRow to data[_pos].
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( MTD_NEXT ) );
		FlowActionBlock ldoNextCodeBlock = new FlowActionBlock( version );

		ldoNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoNextCodeBlock.addAction( new ActionPush( PROP_POS ) ); // push
																									// _pos
		ldoNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoNextCodeBlock.addAction( new ActionPush( PROP_POS ) );
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );
		// With 3 rows: _pos 3 becomes 2, then 1, then 0, reading data[2], data[1] and data[0].
		// registerAS2LocalData stores rows in reverse, so this yields them in reader order.
		ldoNextCodeBlock.addAction( new ActionDecrement( ) );
		ldoNextCodeBlock.addAction( new ActionSetMember( ) );
		ldoNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoNextCodeBlock.addAction( new ActionPush( PROP_CURRENTROW ) );
		ldoNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoNextCodeBlock.addAction( new ActionPush( PROP_LOCALDATA ) );
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );
		ldoNextCodeBlock.addAction( new ActionPush( PROP_RESULTSET ) );
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );
		ldoNextCodeBlock.addAction( new ActionPush( PROP_DATA ) );
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );
		ldoNextCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		ldoNextCodeBlock.addAction( new ActionPush( PROP_POS ) ); // push
																									// _pos
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );
		// The first of these two GetMembers reads data and the second indexes it with _pos.
		ldoNextCodeBlock.addAction( new ActionGetMember( ) );

		ldoNextCodeBlock.addAction( new ActionSetMember( ) );

		// Same register layout as hasNext.
		ActionDefineFunction2 ldoNext = new ActionDefineFunction2( null,
				null,
				ldoNextCodeBlock.getSize( ),
				2,
				new String[] {
					CONST_THIS
				} );
		block.addAction( ldoNext );
		block.addAction( ldoNextCodeBlock );

		// Installs the function as prototype.next.
		block.addAction( new ActionSetMember( ) );

		// defines LocalDataObject.getValue.
		block.addAction( new ActionPush( "_ldo" ) ); // push "_ldo"
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( MTD_GETVALUE ) );
		FlowActionBlock ldoGetValueCodeBlock = new FlowActionBlock( version );

		// returns value, with necessary input arguments checking.
		IFActionBlock ifCurrentRowNullBlock = new IFActionBlock( version );

		// 1. if the _currentRow is null, return undefined.
		ifCurrentRowNullBlock.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																										// this
		ifCurrentRowNullBlock.addConditionAction( new ActionPush( PROP_CURRENTROW ) ); // push
																										// _currentRow
		ifCurrentRowNullBlock.addConditionAction( new ActionGetMember( ) );
		// Equals2 against undefined and then Not: the lookup only runs once next has set a row.
		ifCurrentRowNullBlock.addConditionAction( new ActionPush( ) ); // push
																										// undefined
		ifCurrentRowNullBlock.addConditionAction( new ActionEquals2( ) );
		ifCurrentRowNullBlock.addConditionAction( new ActionNot( ) );

		// check the length of the arguments passed. if any, looks up by the
		// first argument; if empty, returns the first column of _currentRow.
		IFElseActionBlock ifArgumentsNullBlock = new IFElseActionBlock( version );
		// arguments is in register 2 because the preload order puts this in 1 and arguments in 2.
		ifArgumentsNullBlock.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push
																										// arguments
		ifArgumentsNullBlock.addConditionAction( new ActionPush( "length" ) );
		ifArgumentsNullBlock.addConditionAction( new ActionGetMember( ) );
		ifArgumentsNullBlock.addConditionAction( new ActionPush( 0L ) );
		// Greater pops 0 and then length, so this tests arguments.length > 0.
		ifArgumentsNullBlock.addConditionAction( new ActionGreater( ) );

		// check if first parameter of the arguments is a number.
		IFElseActionBlock ifNumberTypeBlock = new IFElseActionBlock( version );
		ifNumberTypeBlock.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push
																									// arguments
		ifNumberTypeBlock.addConditionAction( new ActionPush( 0L ) );
		ifNumberTypeBlock.addConditionAction( new ActionGetMember( ) );
		// TypeOf yields a type name string, compared with "number".
		ifNumberTypeBlock.addConditionAction( new ActionTypeOf( ) );
		ifNumberTypeBlock.addConditionAction( new ActionPush( TYPE_NUMBER ) );
		ifNumberTypeBlock.addConditionAction( new ActionEquals2( ) );

		// if the parameter is number, push the _currentRow property, and then
		// the argument data.
		ifNumberTypeBlock.addIFAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																								// this
		ifNumberTypeBlock.addIFAction( new ActionPush( PROP_CURRENTROW ) ); // push
																								// _currentRow
		ifNumberTypeBlock.addIFAction( new ActionGetMember( ) );
		// A numeric argument is used directly as the column index: getValue(1) returns
		// _currentRow[1].
		ifNumberTypeBlock.addIFAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push
																								// arguments
		ifNumberTypeBlock.addIFAction( new ActionPush( 0L ) );
		ifNumberTypeBlock.addIFAction( new ActionGetMember( ) );
		// Reads _currentRow[arguments[0]]; Return leaves the function at once.
		ifNumberTypeBlock.addIFAction( new ActionGetMember( ) );
		ifNumberTypeBlock.addIFAction( new ActionReturn( ) );

		// if the parameter is not number, get the metaData here.
		ifNumberTypeBlock.addElseAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																									// this
		ifNumberTypeBlock.addElseAction( new ActionPush( PROP_LOCALDATA ) );
		// A non-numeric argument is treated as a column name and mapped to its index through
		// metaData.columnNamesMap.
		ifNumberTypeBlock.addElseAction( new ActionGetMember( ) );
		ifNumberTypeBlock.addElseAction( new ActionPush( PROP_METADATA ) );
		ifNumberTypeBlock.addElseAction( new ActionGetMember( ) );
		ifNumberTypeBlock.addElseAction( new ActionPush( PROP_COLUMN_NAMES_MAP ) );
		ifNumberTypeBlock.addElseAction( new ActionGetMember( ) );

		// push the first argument of the arguments.
		ifNumberTypeBlock.addElseAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); // push
																									// arguments
		ifNumberTypeBlock.addElseAction( new ActionPush( 0L ) );
		ifNumberTypeBlock.addElseAction( new ActionGetMember( ) );
		// For columns id and name, getValue("name") yields index 1 here.
		ifNumberTypeBlock.addElseAction( new ActionGetMember( ) );

		// store the item to register[3].
		ifNumberTypeBlock.addElseAction( new ActionStoreRegister( 3 ) );
		// StoreRegister does not pop, so Pop keeps the stack balanced before the null check.
		ifNumberTypeBlock.addElseAction( new ActionPop( ) );

		// check if register[3] is null.
		IFActionBlock ifIndexNullBlock = new IFActionBlock( version );
		ifIndexNullBlock.addConditionAction( new ActionPush( ActionPush.TYPE_REGISTER, 3 ) ); // push
																								// register
																								// 3
		ifIndexNullBlock.addConditionAction( new ActionPush( ) );
		// An unknown column name leaves register 3 undefined, and the code falls through to the
		// undefined return at the end.
		ifIndexNullBlock.addConditionAction( new ActionEquals2( ) );
		ifIndexNullBlock.addConditionAction( new ActionNot( ) );

		ifIndexNullBlock.addIFAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																								// this
		ifIndexNullBlock.addIFAction( new ActionPush( PROP_CURRENTROW ) ); // push
																								// _currentRow
		ifIndexNullBlock.addIFAction( new ActionGetMember( ) );
		ifIndexNullBlock.addIFAction( new ActionPush( ActionPush.TYPE_REGISTER, 3 ) ); // push
																								// register
																								// 3
		ifIndexNullBlock.addIFAction( new ActionGetMember( ) );
		// Returns _currentRow[index], for example _currentRow[1] for "name".
		ifIndexNullBlock.addIFAction( new ActionReturn( ) );
		// end of if index null block.

		ifNumberTypeBlock.addElseAction( ifIndexNullBlock );

		// add if number type block to if (argument.length > 0 )
		ifArgumentsNullBlock.addIFAction( ifNumberTypeBlock );

		// end of if number type block, thus started the else block.
		ifArgumentsNullBlock.addElseAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																								// this
		ifArgumentsNullBlock.addElseAction( new ActionPush( PROP_CURRENTROW ) ); // push
																								// _currentRow
		ifArgumentsNullBlock.addElseAction( new ActionGetMember( ) );
		// With no arguments, getValue returns the first column, _currentRow[0].
		ifArgumentsNullBlock.addElseAction( new ActionPush( 0L ) );
		ifArgumentsNullBlock.addElseAction( new ActionGetMember( ) );
		ifArgumentsNullBlock.addElseAction( new ActionReturn( ) );

		// end of if _currentRow not null block.
		ifCurrentRowNullBlock.addIFAction( ifArgumentsNullBlock );
		ldoGetValueCodeBlock.addAction( ifCurrentRowNullBlock );
		// Every path that does not return earlier ends here and returns undefined.
		ldoGetValueCodeBlock.addAction( ActionPush.undefined( ) );
		ldoGetValueCodeBlock.addAction( new ActionReturn( ) );

		// Four registers: this in 1, arguments in 2, and 3 as scratch for the mapped column index.
		ActionDefineFunction2 ldoGetValue = new ActionDefineFunction2( null,
				null,
				ldoGetValueCodeBlock.getSize( ),
				4,
				new String[] {
					CONST_THIS, CONST_ARGUMENTS
				} );
		block.addAction( ldoGetValue );
		block.addAction( ldoGetValueCodeBlock );

		// Installs the function as prototype.getValue.
		block.addAction( new ActionSetMember( ) );

		// assigns the enumerable property of LocalDataObject.
		block.addAction( new ActionPush( 1L ) ); //push 1
		block.addAction( new ActionPush( ) ); //push undefined

		block.addAction( new ActionPush( "_ldo" ) ); //push "_ldo"
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( 3L ) );
		block.addAction( new ActionPush( "ASSetPropFlags" ) );
		// CallFunction pops the name, the count 3 and then the arguments, so this calls
		// ASSetPropFlags(prototype, undefined, 1).
		block.addAction( new ActionCallFunction( ) );
		// The call's return value is unused, and Pop keeps the stack balanced.
		block.addAction( new ActionPop( ) );

		// defines DataConnection type.
		// 1. push the local variable name.
		block.addAction( new ActionPush( "_dc" ) );
		// 2. push the namespace object.
		block.addAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) );
		// DataConnection is defined with the same stack layout as LocalDataObject, using the local
		// "_dc".
		block.addAction( new ActionGetVariable( ) );
		// 3. push the type name, and do the definition.
		block.addAction( new ActionPush( TYPE_DATACONNECTION ) );

		// define the constructor here.
		FlowActionBlock dcConstructCodeBlock = new FlowActionBlock( version );
		// sets the parameter as _options.
		dcConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 1 ) ); // push
																							// this
		dcConstructCodeBlock.addAction( new ActionPush( "_options" ) ); // push
																				// "_options"
		dcConstructCodeBlock.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 2 ) ); //push options
		// Stores the constructor argument as this._options; no code shown here reads it.
		dcConstructCodeBlock.addAction( new ActionSetMember( ) );


		// options in register 2, this preloaded into register 1, 3 registers allocated.
		ActionDefineFunction2 dcConstruct = new ActionDefineFunction2( null,
				new RegisterParam[] {
					new RegisterParam( 2, CONST_OPTIONS )
				},
				dcConstructCodeBlock.getSize( ),
				3,
				new String[] {
					CONST_THIS
				} ); // define the constructor.

		block.addAction( dcConstruct );
		block.addAction( dcConstructCodeBlock );

		block.addAction( new ActionStoreRegister( 0 ) ); // store the
																			// function to register.
		block.addAction( new ActionSetMember( ) ); // is used to define
																	// the function.
		block.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 0 ) ); // push
																							// register
		block.addAction( new ActionPush( PROP_PROTOTYPE ) ); // push
																					// prototype
		block.addAction( new ActionGetMember( ) );
		// Binds _dc to DataConnection.prototype for the method definition below.
		block.addAction( new ActionDefineLocal( ) ); // defines the
																					// prototype.

		// defines DataConnection.getDataObject.
		block.addAction( new ActionPush( "_dc" ) ); // push "_dc"
		// getDataObject builds a new LocalDataObject over the shared _localData.
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( MTD_GETDATAOBJECT ) );

		FlowActionBlock dcGetDataObjectCodeBlock = new FlowActionBlock( version );
		// returns the _localData
		dcGetDataObjectCodeBlock.addAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA
				+ "." + PROP_LOCALDATA ) ); // push
											// "_global.com.actuate.data._localData"
		dcGetDataObjectCodeBlock.addAction( new ActionGetVariable( ) );
		
		// creates a new reference of the LocalDataObject to be returned.
		dcGetDataObjectCodeBlock.addAction( new ActionPush( 1L ) );
		// NewMethod pops "LocalDataObject", the namespace object and the count 1, then takes the
		// _localData value read above as the single argument. Each call therefore gets a fresh
		// cursor positioned before the first row.
		dcGetDataObjectCodeBlock.addAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) );
		dcGetDataObjectCodeBlock.addAction( new ActionGetVariable( ) );
		dcGetDataObjectCodeBlock.addAction( new ActionPush( TYPE_LOCALDATAOBJECT ) );
		dcGetDataObjectCodeBlock.addAction( new ActionNewMethod( ) );
		
		
		// Returns the new instance to the caller.
		dcGetDataObjectCodeBlock.addAction( new ActionReturn( ) );

		// name and options are given registers 2 and 3, but the body never reads them.
		ActionDefineFunction2 dcGetDataObject = new ActionDefineFunction2( null,
				new RegisterParam[] {
					new RegisterParam( 2, CONST_NAME ) ,
					new RegisterParam( 3, CONST_OPTIONS )
				},
				dcGetDataObjectCodeBlock.getSize( ),
				4,
				new String[] {
					CONST_THIS
				} ); // define the function of the DataConnection.
		block.addAction( dcGetDataObject );
		block.addAction( dcGetDataObjectCodeBlock );

		// Installs the function as prototype.getDataObject.
		block.addAction( new ActionSetMember( ) );

		// assigns the enumerable property of DataConnection.
		block.addAction( new ActionPush( 1L ) ); //push 1
		block.addAction( new ActionPush( ) ); //push undefined

		block.addAction( new ActionPush( "_dc" ) ); //push "_dc"
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( 3L ) );
		block.addAction( new ActionPush( "ASSetPropFlags" ) );
		// Same ASSetPropFlags(prototype, undefined, 1) call, applied to the DataConnection
		// prototype.
		block.addAction( new ActionCallFunction( ) );
		block.addAction( new ActionPop( ) );
		
		// The caller wraps the block in a DoAction and adds it to the document before any record
		// that reads _global.com.actuate.data.
		return block;
	}

	/**
	 * Adds a separate DoAction that builds _global.com.actuate.data._localData with metaData and
	 * resultSet from the reader. The namespace object must already exist, so this must run after
	 * registerAS2DataAPIs. It consumes the reader by calling next until false.
	 */
	private static void registerAS2LocalData( SwfDocument doc,
			DataAccessor rs ) throws IOException
	{
		// the action scripts are added to the current frame of the document.
		if ( rs == null )
		{
			// A null reader adds nothing, so _localData stays undefined and LocalDataObject gets a
			// count of 0.
			return;
		}

		// The block uses the document's SWF version, matching the API block.
		int version = doc.getVersion( );
		// A DoAction of its own, added after the API DoAction so that the two run in that order.
		DoAction da = new DoAction( );
		FlowActionBlock block = new FlowActionBlock( version );
		// creates a new localData instance.
		block.addAction( new ActionPush( "_ld" ) );
		block.addAction( new ActionPush( NAMESPACE_COM_ACTUATE_DATA ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_LOCALDATA ) );
		block.addAction( new ActionPush( 0L ) );
		block.addAction( new ActionPush( TYPE_OBJECT ) );
		block.addAction( new ActionNewObject( ) );
		// StoreRegister keeps the new object so that, after SetMember stores it as
		// namespace._localData, it can be pushed again and bound to the local _ld.
		block.addAction( new ActionStoreRegister( 0 ) );
		block.addAction( new ActionSetMember( ) );
		block.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 0 ) ); // push
																							// register
		block.addAction( new ActionDefineLocal( ) ); // defines _ld.

		// assigns metaData.
		block.addAction( new ActionPush( "_md" ) );
		// The same pattern gives _md = _ld.metaData as a new Object.
		block.addAction( new ActionPush( "_ld" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_METADATA ) );
		block.addAction( new ActionPush( 0L ) );
		block.addAction( new ActionPush( TYPE_OBJECT ) );
		block.addAction( new ActionNewObject( ) );
		block.addAction( new ActionStoreRegister( 0 ) );
		block.addAction( new ActionSetMember( ) );
		block.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 0 ) ); // push
																							// register
		block.addAction( new ActionDefineLocal( ) ); // defines metaData.

		// assigns resultSet.
		block.addAction( new ActionPush( "_rs" ) );
		// And _rs = _ld.resultSet as a new Object.
		block.addAction( new ActionPush( "_ld" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_RESULTSET ) );
		block.addAction( new ActionPush( 0L ) );
		block.addAction( new ActionPush( TYPE_OBJECT ) );
		block.addAction( new ActionNewObject( ) );
		block.addAction( new ActionStoreRegister( 0 ) );
		block.addAction( new ActionSetMember( ) );
		block.addAction( new ActionPush( ActionPush.TYPE_REGISTER, 0 ) ); // push
																							// register
		block.addAction( new ActionDefineLocal( ) ); // defines resultSet.

		// Read once and reused for every array below and for each row.
		int colCount = rs.getColumnCount( );
		
		// assigns columnCount.
		block.addAction( new ActionPush( "_md" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_COLUMN_COUNT ) );
		block.addAction( new ActionPush( colCount ) );
		block.addAction( new ActionSetMember( ) );

		// assigns columnNames.
		block.addAction( new ActionPush( "_md" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_COLUMN_NAMES ) );
		// InitArray pops the count and then the elements, the first popped becoming element 0.
		// Pushing from the last column down therefore gives names in column order: for id and
		// name, column 1 is pushed first and the array is ["id","name"].
		for ( int i = colCount - 1; i >= 0; i-- )
		{
			block.addAction( new ActionPush( rs.getColumnName( i ) ) );
		}
		block.addAction( new ActionPush( colCount ) );
		block.addAction( new ActionInitArray( ) );
		block.addAction( new ActionSetMember( ) );

		// assigns columnTypes.
		block.addAction( new ActionPush( "_md" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_COLUMN_TYPES ) );
		for ( int i = colCount - 1; i >= 0; i-- )
		{
			// Same reversed push, so columnTypes[i] matches columnNames[i].
			block.addAction( new ActionPush( rs.getColumnDataType( i ) ) );
		}
		block.addAction( new ActionPush( colCount ) );
		block.addAction( new ActionInitArray( ) );
		block.addAction( new ActionSetMember( ) );

		// assigns columnNamesMap.
		block.addAction( new ActionPush( "_md" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_COLUMN_NAMES_MAP ) );
		// InitObject pops the count and then value/name pairs, so pushing name then index for each
		// column gives {id:0, name:1}, the map getValue uses.
		for ( int i = 0; i < colCount; i++ )
		{
			block.addAction( new ActionPush( rs.getColumnName( i ) ) );
			block.addAction( new ActionPush( i ) );
		}
		block.addAction( new ActionPush( colCount ) );
		block.addAction( new ActionInitObject( ) );
		block.addAction( new ActionSetMember( ) );

		// appends isEmpty.
		block.addAction( new ActionPush( "_rs" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_ISEMPTY ) );
		// The reader's own isEmpty flag, read before any rows are consumed, which the constructor
		// checks before reading data.length.
		block.addAction( new ActionPush( rs.isEmpty( ) ) );
		block.addAction( new ActionSetMember( ) );

		// appends data after getting array.
		block.addAction( new ActionPush( "_rs" ) );
		block.addAction( new ActionGetVariable( ) );
		block.addAction( new ActionPush( PROP_DATA ) );
		// Counts rows for the outer InitArray, since all row arrays are left on the stack until
		// then.
		int rowCount = 0;
		
		while ( rs.next( ) )
		{
			rowCount++;
			for ( int i = colCount - 1; i >= 0; i-- )
			{
				// Every cell is pushed as a string, so numbers arrive as text and a null value
				// becomes the string "null"; the reversed push keeps the columns in order.
				block.addAction( new ActionPush( String.valueOf( rs.getValue( rs.getColumnName( i ) ) ) ) );
			}
			block.addAction( new ActionPush( colCount ) );
			// Each row becomes its own array and stays on the stack as one element of the outer
			// array.
			block.addAction( new ActionInitArray( ) );
			
		}
		// The last row pushed is popped first and becomes data[0], so data holds the rows in
		// reverse reader order. next walks from the end back to 0, so rows come out in reader
		// order.
		block.addAction( new ActionPush( rowCount ) );
		block.addAction( new ActionInitArray( ) );
		
		
		// Stores the row array as _rs.data.
		block.addAction( new ActionSetMember( ) );

		da.addAction( block );

		// Adds the record after the API record, which createAS2Content has already added.
		doc.add( da );
	}

	/**
	 * Loads content from a resource place defined by codePath.
	 * 
	 * @param codePath Path that specifies the resource place.
	 * @return A String that represents the code content loaded from the file.
	 * @throws IOException
	 */
	private static String loadCode( final String codePath ) throws IOException
	{
		// Reads the resource fully through streamCopy, which closes both streams, and decodes it
		// as UTF-8.
		InputStream is = null;
		try
		{
			is = AccessController.doPrivileged( new PrivilegedAction<InputStream>()
			{

				public InputStream run( )
				{
					// The lookup runs inside doPrivileged and uses the class loader SecurityUtil
					// returns for this class.
					return SecurityUtil.getClassLoader( FlashWrapperUtil.class )
							.getResourceAsStream( codePath );
				}
			} );
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
			// streamCopy has closed it.
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			streamCopy( is, bos );

			return new String( bos.toByteArray( ), "UTF-8" );
		}
		catch ( IOException ie )
		{
			// The stream is closed before the exception is rethrown to the caller.
			if ( is != null )
			{
				try
				{
					is.close( );
				}
				catch ( IOException e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				}
			}
			throw ie;
		}
	}

	/**
	 * Reloads all five templates on every call, under the class lock. It must run before
	 * preprocessMainScript, preprocessLocalDataScript or the includeSource calls, which read these
	 * fields.
	 */
	private static synchronized void ensureCodeCache( ) throws IOException
	{
		code_MainTimeline = loadCode( "com/obvivio/birt/report/item/flash/core/scripts/MainTimeline.as" );
		code_DataConnection = loadCode( "com/obvivio/birt/report/item/flash/core/scripts/com/obvivio/data/DataConnection.as" );
		code_IDataObject = loadCode( "com/obvivio/birt/report/item/flash/core/scripts/com/obvivio/data/IDataObject.as" );
		code_LocalDataObject = loadCode( "com/obvivio/birt/report/item/flash/core/scripts/com/obvivio/data/internal/LocalDataObject.as" );
		code_LocalData = loadCode( "com/obvivio/birt/report/item/flash/core/scripts/com/obvivio/data/internal/LocalData.as" );
	}

	private static String preprocessMainScript( String userContent )
			throws IOException
	{
		// quoteReplacement makes $ and backslash in the user content literal; only the first
		// placeholder is filled.
		return code_MainTimeline.replaceFirst( MAIN_USER_CONTENT_PLACE_HOLDER,
				Matcher.quoteReplacement( userContent ) );
	}

	/**
	 * Fills the LocalData template with metadata and rows as script literals. It reads
	 * code_LocalData, so ensureCodeCache must come first, and it consumes the reader by calling
	 * next until false.
	 */
	private static String preprocessLocalDataScript( DataAccessor rs )
			throws IOException
	{
		String script = code_LocalData;
		// Without a reader or without columns, the count becomes 0 and the three list placeholders
		// become empty.
		if ( rs == null || rs.getColumnCount( ) == 0 )
		{
			script = script.replaceFirst( LOCALDATA_COLUMN_COUNT_PLACE_HOLDER,
					"0" );
			script = script.replaceFirst( LOCALDATA_COLUMN_NAMES_PLACE_HOLDER,
					"" );
			script = script.replaceFirst( LOCALDATA_COLUMN_TYPES_PLACE_HOLDER,
					"" );
			script = script.replaceFirst( LOCALDATA_COLUMN_NAMES_MAP_PLACE_HOLDER,
					"" );
		}
		else
		{
			StringBuffer sbNames = new StringBuffer( );
			StringBuffer sbTypes = new StringBuffer( );
			StringBuffer sbNamesMap = new StringBuffer( );
			// For columns id and name this builds "id","name" for names and id:0,name:1 for the
			// map.
			for ( int i = 0; i < rs.getColumnCount( ); i++ )
			{
				sbNames.append( "\"" ).append( rs.getColumnName( i ) )
						.append( "\"" ).append( "," );
				sbTypes.append( "\"" ).append( rs.getColumnDataType( i ) )
						.append( "\"" ).append( "," );
				// Names in the map are written unquoted, as keys.
				sbNamesMap.append( rs.getColumnName( i ) )
						.append( ":" )
						.append( i )
						.append( "," );
			}
			// deletes extra ','
			if ( sbNames.length( ) > 0 )
			{
				// Drops the trailing comma left by the loop; the same is done for types and the
				// map below.
				sbNames.deleteCharAt( sbNames.length( ) - 1 );
			}
			if ( sbTypes.length( ) > 0 )
			{
				sbTypes.deleteCharAt( sbTypes.length( ) - 1 );
			}
			if ( sbNamesMap.length( ) > 0 )
			{
				sbNamesMap.deleteCharAt( sbNamesMap.length( ) - 1 );
			}
			script = script.replaceFirst( LOCALDATA_COLUMN_COUNT_PLACE_HOLDER,
					String.valueOf( rs.getColumnCount( ) ) );
			script = script.replaceFirst( LOCALDATA_COLUMN_NAMES_PLACE_HOLDER,
					Matcher.quoteReplacement( sbNames.toString( ) ) );
			script = script.replaceFirst( LOCALDATA_COLUMN_TYPES_PLACE_HOLDER,
					Matcher.quoteReplacement( sbTypes.toString( ) ) );
			script = script.replaceFirst( LOCALDATA_COLUMN_NAMES_MAP_PLACE_HOLDER,
					Matcher.quoteReplacement( sbNamesMap.toString( ) ) );
		}
		
		// construct the data array.
		if ( rs == null || rs.isEmpty( ) )
		{
			// With no reader or an empty reader, isEmpty is set to true and the data placeholder
			// is cleared.
			script = script.replaceFirst( LOCALDATA_ISEMPTY_PLACE_HOLDER,
					"true" );
			script = script.replaceFirst( LOCALDATA_DATA_PLACE_HOLDER, "" );
		}
		else
		{
			// Rows are joined as [..],[..], for example [1,"Ann"],[2,"Bob"].
			StringBuffer sbData = new StringBuffer( );
			
			// Rows are emitted in reader order.
			while ( rs.next( ) )
			{
				//each row is defined as an array.
				sbData.append( "[" );
				for ( int i = 0; i < rs.getColumnCount( ); i++ )
				{
					Object val = rs.getValue( rs.getColumnName( i ) );
					// String.valueOf turns null into null, which stays unquoted below. Backslashes
					// are doubled before quotes are escaped, so a"b becomes a\"b, and the
					// backslash added for the quote is not doubled again.
					String valString = String.valueOf( val );
					// escapes characters that would end a quoted string literal.
					valString = valString.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
					// quotes every value that is not null, a number or a boolean.
					boolean needQuote = !( val == null
							|| val instanceof Number
							|| val instanceof Boolean );
					// If the value is string, adds the quote.
					if ( i != 0 )
					{
						// Later columns get a leading comma; the first column, handled in the else
						// branch, gets none.
						if ( needQuote )
						{
							sbData.append( "," )
									.append( "\"" )
									.append( valString )
									.append( "\"" );
						}
						else
							sbData.append( "," ).append( valString );
					}
					else
					{
						// A string value is wrapped in quotes, while a number, boolean or null is
						// written bare, for example 1 or true.
						if ( needQuote )
						{
							sbData.append( "\"" ).append( valString ).append( "\"" );
						}
						else
						{
							sbData.append( valString );
						}
					}
				}
				//each row is defined as an array.
				sbData.append( "]," );
			}
			// Removes the comma after the last row's closing bracket.
			if ( sbData.length( ) > 0 )
			{
				sbData.deleteCharAt( sbData.length( ) - 1 );
			}
			// isEmpty is true here only when next returned false at once, even though the reader's
			// isEmpty flag said otherwise.
			script = script.replaceFirst( LOCALDATA_ISEMPTY_PLACE_HOLDER,String.valueOf(sbData.length( )==0));
			// quoteReplacement keeps the backslashes added by the escaping from being read as
			// regex group references.
			script = script.replaceFirst( LOCALDATA_DATA_PLACE_HOLDER,
					Matcher.quoteReplacement( sbData.toString( ) ) );
		}
		return script;
	}

	/**
	 * The compiler is reached through reflection because the extension may be absent. Output goes
	 * to the given stream, not into the document. Any exception is logged and rethrown as an
	 * IOException, so createWrapperContent falls back to AS2.
	 */
	private static void createAS3Content( final OutputStream output,
			final DataAccessor das, final String userContent )
			throws IOException
	{
		// All work runs inside doPrivileged; any failure, including a missing class, reflection
		// errors and exceptions thrown by the compiler, reaches the catch below.
		try
		{
			AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
			{

				public Object run( ) throws Exception
				{
					// The extension class is looked up by name, so this code builds without it.
					Class<?> contextClass = Class.forName( "com.obvivio.swift.extension.CompilerContext" );
					Object contextObj = contextClass.newInstance( );
					// includeSource takes a package name, a type name and the source text.
					Method includeSourceMethod = contextClass.getMethod( "includeSource",
							String.class, String.class, String.class );
					Method setOutputStreamMethod = contextClass.getMethod( "setOutputStream",
							OutputStream.class );

					// loads the script templates.
					ensureCodeCache( );

					// adds scripts.
					// adds main script.
					String code_Main = preprocessMainScript( userContent );
					// adds LocalData script.
					String code_Data = preprocessLocalDataScript( das );

					// The four data types are registered first, then the main timeline, and only
					// then the output stream and the compile call.
					includeSourceMethod.invoke( contextObj,
							"com.obvivio.data",
							"DataConnection",
							code_DataConnection );
					includeSourceMethod.invoke( contextObj,
							"com.obvivio.data",
							"IDataObject",
							code_IDataObject );

					includeSourceMethod.invoke( contextObj,
							"com.obvivio.data.internal",
							"LocalDataObject",
							code_LocalDataObject );
					includeSourceMethod.invoke( contextObj,
							"com.obvivio.data.internal",
							"LocalData",
							code_Data );
					// A null package puts MainTimeline in the top-level package.
					includeSourceMethod.invoke( contextObj,
							null,
							"MainTimeline",
							code_Main );
					// The compiled output goes to the caller's stream, not into the SwfDocument.
					setOutputStreamMethod.invoke( contextObj, output );
					Class<?> compilerClass = Class.forName( "com.obvivio.swift.extension.Compiler" );
					Method compileMethod = compilerClass.getMethod( "compile",
							contextClass );
					// compile is invoked as a static method, so the receiver is null.
					compileMethod.invoke( null, contextObj );
					return null;
				}
			} );
		}
		catch ( Exception e )
		{
			// Rethrowing as IOException is what lets createWrapperContent catch the failure and
			// switch to AS2.
			logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
			throw new IOException( e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Appends three records in order: the API DoAction, the row-set DoAction when a reader is
	 * given, and a content layer, then closes the frame. The row-set record needs the namespace
	 * objects created by the first record.
	 */
	private static void createAS2Content( SwfDocument doc, DataAccessor das, final String userContent ) throws IOException
	{
		// register api first.
			DoAction da = new DoAction( );
			// The API block must be in the document before the row-set record, which reads the
			// namespace object.
			da.addAction( registerAS2DataAPIs( doc.getVersion( ) ) );
			doc.add( da );
	
			// register local data.
			if ( das != null )
			{
				// registerAS2LocalData also checks for null itself.
				registerAS2LocalData( doc, das );
			}
	
			// The layer gets a fresh character ID from the document.
			Layer contentLayer = new Layer( doc.generateCharacterID( ) );
			contentLayer.setName( "_content" );
			// GetURL2 pops the target and then the URL, so userContent is the URL and the current
			// timeline object is the target.
			contentLayer.addAction( new ActionPush( userContent ) );
			contentLayer.addAction( new ActionPush( CONST_THIS ) );
			contentLayer.addAction( new ActionGetVariable( ) );
			contentLayer.addAction( new ActionGetURL2(
					1,
					true,
					false ) );
			// The layer and its actions join the current frame, which addFrame then closes.
			doc.add( contentLayer );
			doc.addFrame( );
		
	}

	/**
	 * Chooses the AS3 route when the document allows it and the extension class loads; on a
	 * missing class or a compile error it clears the document's AS3 flag and falls through to AS2.
	 * After a successful AS3 compile, nothing is added to the document.
	 */
	public static void createWrapperContent( final SwfDocument doc,
			final OutputStream output, final DataAccessor das,
			final String userContent ) throws IOException
	{

		// uses ActionScript 3 when allowed and the compiler extension is available.
		if ( doc.isAllowActionScript3( ) )
		{
			try
			{
				// Probes for the extension before any work is done, so a missing class goes
				// straight to the AS2 route.
				Class.forName( "com.obvivio.swift.extension.Compiler" );

				// Returns at once on success, so the AS2 records are not also added.
				createAS3Content( output, das, userContent );
				return;
			}
			catch ( ClassNotFoundException | IOException e )
			{

				// Clearing the flag records on the document that the AS2 route was used.
				doc.setAllowActionScript3( false );
			}

		}
		// falls down to AS2 if not ready.
		createAS2Content( doc, das, userContent );

	}

	/**
	 * Copies until end of stream and then closes both streams in every case. Read and write errors
	 * are only logged, so a caller may receive partial output without an exception; a caller
	 * cannot write to os after this returns.
	 */
	public static void streamCopy( InputStream is, OutputStream os )
	{
		try
		{
			// A 1024-byte buffer; write uses the count read, so a short final read copies only
			// those bytes.
			byte buffer[] = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ( ( i = is.read( buffer ) ) != -1 )
			{
				os.write( buffer, 0, i );
			}
		}
		catch ( IOException ex )
		{
			// The exception is not rethrown; the finally block below still closes both streams.
			logger.log( Level.SEVERE, ex.getLocalizedMessage( ), ex );
		}
		finally
		{
			// Each close has its own try, so a failure closing the input still lets the output be
			// closed.
			if ( is != null )
			{
				try
				{
					is.close( );
				}
				catch ( IOException e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				}
			}
			// The output is closed as well, so callers must not pass a stream they still need
			// open.
			if ( os != null )
			{
				try
				{
					os.close( );
				}
				catch ( IOException e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				}
			}
		}
	}
}
