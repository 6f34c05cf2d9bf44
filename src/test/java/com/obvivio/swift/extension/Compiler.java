package com.obvivio.swift.extension;

/**
 * Test helper, not the compiler: with this class present the wrapper takes the ActionScript 3
 * path, and as its CompilerContext is missing, the reflective compile fails.
 */
public class Compiler
{
}
