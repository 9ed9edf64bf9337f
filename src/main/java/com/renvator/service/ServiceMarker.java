/*
 * Declares an empty interface that ServiceTel implements; it has no members.
 */
package com.renvator.service;

public interface ServiceMarker { }
