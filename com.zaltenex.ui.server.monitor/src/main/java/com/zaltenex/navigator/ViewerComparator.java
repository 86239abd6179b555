package com.zaltenex.navigator;

/**
 * Sorts the elements of a viewer by their text.
 */
public class ViewerComparator extends org.eclipse.jface.viewers.ViewerComparator
{
}
