/*
 * The side of the row where the swipe item lays its bottom view.
 */
package wsdl.mimi.widgets.zlistview;

/**
 * 底部View所在的一侧
 */
public enum DragEdge {
	Left, Right
}
