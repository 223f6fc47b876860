package wt.fc.collections;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import wt.fc.WTReference;

final class IteratorUtility
{
    private IteratorUtility()
    {
    }

    abstract static class AbstractReferenceIterator implements Iterator
    {
        int cursor;
        int expectedModCount;
        WTReference lastReturned;

        AbstractReferenceIterator( int index )
        {
            this.cursor = index;
        }

        abstract List getReferences();

        abstract int getModCount();

        abstract void removeReference( WTReference ref );

        final void checkForComodification()
        {
            if ( getModCount() != expectedModCount )
                throw new ConcurrentModificationException();
        }

        public boolean hasNext()
        {
            return cursor < getReferences().size();
        }

        WTReference nextReference()
        {
            checkForComodification();
            List references = getReferences();
            if ( cursor >= references.size() )
                throw new NoSuchElementException();
            lastReturned = (WTReference)references.get( cursor++ );
            return lastReturned;
        }

        public Object next()
        {
            return nextReference();
        }

        public void remove()
        {
            if ( lastReturned == null )
                throw new IllegalStateException();
            checkForComodification();
            getReferences().remove( --cursor );
            removeReference( lastReturned );
            lastReturned = null;
            expectedModCount = getModCount();
        }
    }

    abstract static class AbstractQueryKeyIterator extends AbstractReferenceIterator
    {
        AbstractQueryKeyIterator( int index )
        {
            super( index );
        }

        void peek()
        {
            List references = getReferences();
            while ( cursor < references.size() && ReferenceUtility.getQueryKey( (WTReference)references.get( cursor ) ) == null )
                cursor++;
        }

        WTReference nextReference()
        {
            WTReference ref = super.nextReference();
            peek();
            return ref;
        }

        public Object next()
        {
            return ReferenceUtility.getQueryKey( nextReference() );
        }

        public void remove()
        {
            if ( lastReturned == null )
                throw new IllegalStateException();
            checkForComodification();
            List references = getReferences();
            int index = references.indexOf( lastReturned );
            references.remove( index );
            if ( index < cursor )
                cursor--;
            removeReference( lastReturned );
            lastReturned = null;
            expectedModCount = getModCount();
        }
    }

    abstract static class AbstractReferenceListIterator implements ListIterator
    {
        int cursor;
        int lastIndex = -1;
        int expectedModCount;

        AbstractReferenceListIterator( int index )
        {
            this.cursor = index;
        }

        abstract List getReferences();

        abstract int getModCount();

        abstract void removeReference( WTReference ref );

        abstract void setReference( WTReference ref, WTReference current );

        abstract void addReference( WTReference ref );

        WTReference getReference( Object element )
        {
            if ( element instanceof WTReference )
                return (WTReference)element;
            throw new ClassCastException( "Expected WTReference. Parameter was: " + ( element == null ? null : element.getClass().getName() ) );
        }

        final void checkForComodification()
        {
            if ( getModCount() != expectedModCount )
                throw new ConcurrentModificationException();
        }

        public boolean hasNext()
        {
            return cursor < getReferences().size();
        }

        public boolean hasPrevious()
        {
            return cursor > 0;
        }

        public int nextIndex()
        {
            return cursor;
        }

        public int previousIndex()
        {
            return cursor - 1;
        }

        WTReference nextReference()
        {
            checkForComodification();
            List references = getReferences();
            if ( cursor >= references.size() )
                throw new NoSuchElementException();
            lastIndex = cursor++;
            return (WTReference)references.get( lastIndex );
        }

        WTReference previousReference()
        {
            checkForComodification();
            if ( cursor <= 0 )
                throw new NoSuchElementException();
            lastIndex = --cursor;
            return (WTReference)getReferences().get( lastIndex );
        }

        public Object next()
        {
            return nextReference();
        }

        public Object previous()
        {
            return previousReference();
        }

        public void remove()
        {
            if ( lastIndex < 0 )
                throw new IllegalStateException();
            checkForComodification();
            WTReference ref = (WTReference)getReferences().remove( lastIndex );
            if ( lastIndex < cursor )
                cursor--;
            lastIndex = -1;
            removeReference( ref );
            expectedModCount = getModCount();
        }

        public void set( Object element )
        {
            if ( lastIndex < 0 )
                throw new IllegalStateException();
            checkForComodification();
            WTReference ref = getReference( element );
            WTReference current = (WTReference)getReferences().set( lastIndex, ref );
            setReference( ref, current );
            expectedModCount = getModCount();
        }

        public void add( Object element )
        {
            checkForComodification();
            WTReference ref = getReference( element );
            getReferences().add( cursor++, ref );
            lastIndex = -1;
            addReference( ref );
            expectedModCount = getModCount();
        }
    }
}
