package com.galvedor.prop.ui;

/**
 * A context menu of a client's user interface.
 */
public class UIContextMenu {
}
