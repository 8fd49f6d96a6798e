/*
 * Keeps a cursor over an ArrayList that starts at -1, before the first item; forward and backward
 * step it and return the new item, while current, nextItem and previousItem only peek. Steps past
 * either end return null without moving.
 */
package co.ixvolin.historicos

import java.util.ArrayList

class AdvanceIterator<T>(val source:ArrayList<T>) {

    val sourceLen = source.size
    val maxIndex = sourceLen-1
    private var actualIndex = -1

    fun currentIndex() :Int = actualIndex

    fun current() :T? {
        if(sourceLen==0){
            return null
        }
        var idx = actualIndex
        // Before the first forward() the first item counts as current
        idx = if(idx==-1) idx+1 else idx
        return source[idx]
    }

    fun forward() :T?{
        if(sourceLen==0){
            return null
        }
        // With three items, calls return items 0, 1, 2, then null, leaving the cursor at 2.
        if(actualIndex<maxIndex){
            actualIndex =actualIndex+1
            return source[actualIndex]
        }else{
            return null
        }

    }
    fun lastItem() :T =source[maxIndex]
    fun backward() :T?{
        if(sourceLen==0){
            return null
        }
        // Stops at index 0, so backward can never return the cursor to -1; only resetCurrentIndex
        // does that.
        if(actualIndex>0){
            actualIndex=actualIndex-1
            return source[actualIndex]
        }else{
            return null
        }
    }
    fun resetCurrentIndex(){
        this.actualIndex = -1
    }
    fun nextItem() :T?{
        val nextIndex = actualIndex+1
        if(sourceLen==0){
            return null
        }
        return if(nextIndex>maxIndex) null
        else{
            source[nextIndex]
        }
    }
    fun previousItem():T?{
        val previousIndex = actualIndex-1
        if(sourceLen==0){
            return null
        }
        return if(previousIndex<0) null
        else{
            source[previousIndex]
        }
    }

}
