package wt.fc.collections;

final class FilterUtility
{
    static final int TOP_LEVEL = 0;
    static final int SUBCLASS = 1;
    static final int REJECTED = 2;

    private FilterUtility()
    {
    }

    static Filter getFilter( Class cls )
    {
        return new SingleClassFilter( cls );
    }

    static Filter getFilter( Filter filter, Class cls )
    {
        if ( filter instanceof SingleClassFilter )
        {
            Class base = ( (SingleClassFilter)filter ).filter;
            if ( base.isAssignableFrom( cls ) )
                return new SingleClassFilter( cls );
            if ( cls.isAssignableFrom( base ) )
                return filter;
            if ( !base.isInterface() && !cls.isInterface() )
                return null;
        }
        return new IntersectionFilter( filter, new SingleClassFilter( cls ) );
    }

    abstract static class Filter
    {
        abstract int getState( Class cls );
    }

    static final class SingleClassFilter extends Filter
    {
        final Class filter;

        SingleClassFilter( Class filter )
        {
            this.filter = filter;
        }

        int getState( Class cls )
        {
            if ( cls == filter )
                return TOP_LEVEL;
            return ( cls != null && filter.isAssignableFrom( cls ) ) ? SUBCLASS : REJECTED;
        }

        public boolean equals( Object o )
        {
            return o instanceof SingleClassFilter && ( (SingleClassFilter)o ).filter == filter;
        }

        public int hashCode()
        {
            return filter.hashCode();
        }

        public String toString()
        {
            return filter.getName();
        }
    }

    static final class IntersectionFilter extends Filter
    {
        private final Filter first;
        private final Filter second;

        IntersectionFilter( Filter first, Filter second )
        {
            this.first = first;
            this.second = second;
        }

        int getState( Class cls )
        {
            return Math.max( first.getState( cls ), second.getState( cls ) );
        }

        public boolean equals( Object o )
        {
            return o instanceof IntersectionFilter && ( (IntersectionFilter)o ).first.equals( first )
                && ( (IntersectionFilter)o ).second.equals( second );
        }

        public int hashCode()
        {
            return first.hashCode() * 31 + second.hashCode();
        }

        public String toString()
        {
            return first + " & " + second;
        }
    }
}
