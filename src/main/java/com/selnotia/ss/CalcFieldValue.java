package com.selnotia.ss;

/**
 * The value a parsed formula token is bound to.
 */
public interface CalcFieldValue
{
}
