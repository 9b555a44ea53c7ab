/*
 * Declares an empty class with no members and no behaviour.
 */
package com.sec.factory.cameralyzer.module;

public class ProcessorManager {
}
