package app.binary;

import java.lang.ref.WeakReference;

//**************************************************************************
//
//    WeakListNode class, a node for a weak list
//
//**************************************************************************
public class WeakListNode extends WeakReference
{           
	public WeakListNode m_next;

	//----------------------------------------------------------------------
	// Constructs a node.
	//----------------------------------------------------------------------
	public WeakListNode(Object target, WeakListNode next){
		super(target);
		m_next = next;
	}

	//----------------------------------------------------------------------
	// Compacts a list. Returns the new head.
	//----------------------------------------------------------------------
	public WeakListNode compact(){
		// Recursion depth equals the remaining list length. Each node drops its cleared
		// successors, and a cleared node hands back its next live one.
		if (m_next != null)
			m_next = m_next.compact();
		return get() != null ? this : m_next;
	}

	//----------------------------------------------------------------------
	// Unlinks any cleared nodes from the linked list.
	//----------------------------------------------------------------------
	static public WeakListNode compact(WeakListNode head) {
		// A null head or a fully cleared list yields null.
		return head != null ? head.compact() : null;
	}
}
