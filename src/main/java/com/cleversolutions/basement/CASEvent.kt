package com.cleversolutions.basement

import android.util.Log

/**
 * Listener list kept as linked nodes. A walk captures next before calling a node, so a listener
 * may add or remove listeners (itself too) while the event runs.
 */
class CASEvent<T> {

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        var node = root ?: run {
            root = Node(listener)
            return
        }
        while (true) {
            // A listener already in the list is not added again; compared with equals.
            if (node.value == listener) return
            node = node.next ?: break
        }
        node.next = Node(listener)
    }

    @Synchronized
    fun remove(listener: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                // Only the first equal node is unlinked; add never allows a second one.
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    /**
     * Not synchronized: the walk reads the volatile links, so a change from another thread may or
     * may not be seen by a walk in progress.
     */
    fun invoke(action: (T) -> Unit) {
        var node = root
        while (node != null) {
            val next = node.next
            try {
                action(node.value)
            } catch (th: Throwable) {
                Log.e("CAS", "Catched SafeEvent", th)
            }
            node = next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
