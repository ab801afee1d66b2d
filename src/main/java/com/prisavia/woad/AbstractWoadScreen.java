/*
 * Package-private abstract subclass of FileReaderTask that adds no members and overrides nothing.
 */
package com.prisavia.woad;

abstract class AbstractWoadScreen extends FileReaderTask {}
