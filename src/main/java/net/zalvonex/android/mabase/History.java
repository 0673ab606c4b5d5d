package net.zalvonex.android.mabase;

import java.io.Serializable;
import java.util.ArrayList;


/**
 * Last-in, first-out list. The end of stack is the top.
 */
public class History<T> implements Serializable{
    // ArrayList to store elements
    final public ArrayList<T> stack;
     
    public History() {
        this.stack = new ArrayList<>();
    }
 
    // Method for checking if the stack is empty
    public boolean isEmpty()
    {
        return this.stack.size() == 0;
    }
 
    // Removes and returns the last element, or null if the stack is empty
    public T pop()
    {
        // A stored null comes back looking the same as an empty stack.
        if (!this.isEmpty()) {
            T element = this.stack.get(this.stack.size() - 1);
            this.stack.remove(this.stack.size() - 1);
            return element;
        }
        return null;
    }
     
    public int size() {
    	return this.stack.size();
    }
    
}
