package wt.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.graph.template.ObjectGraphNodeTemplate;
import wt.graph.template.ObjectGraphTemplate;
import wt.pds.PDSObjectInput;
import wt.util.uuid.BasicUuidGenerator;
import wt.util.uuid.UuidGeneratorCreationException;

/**
 * A utility class used for helper functions related to ObjectGraph classes and interfaces.
 *
 */
public final class ObjectGraphUtilities implements Externalizable {

    private static final String RESOURCE = "wt.graph.graphResource";
    private static final String CLASSNAME = ObjectGraphUtilities.class.getName();
    /**
     * The serialVersionUID used by Java Serialization to
     * verify compatibility between a persisted object and the current
     * class at runtime.
     */
    static final long serialVersionUID = 1;

    /**
     * A long value representing the supported externalized form.
     * Its value is:  <code>957977401221134810L</code>
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * A long value representing the old supported form.
     * Its value is:  <code>683321941684161083L</code>
     */
    protected static final long OLD_FORMAT_VERSION_UID = 683321941684161083L;

    /**
     * Custom serialization.  It will be called to persist this object to
     * to the output data source represented by <blockquote>output</blockquote>.
     *
     * @param  output  The output stream to write persistent state to.
     * @exception  IOException  Thrown when an I/O operation failed.
     */
    public void writeExternal(ObjectOutput output)
            throws IOException {

        // The version stamp is the whole externalized form; readExternal expects exactly this one
        // long and nothing after it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Custom serialization.  It will be called to restore this object's
     * state from the input data source represented by <blockquote>input</blockquote>.
     *
     * @param  input  The input stream to read persistent state from.
     * @exception  IOException  Thrown when an I/O operation failed.
     * @exception  ClassNotFoundException  Thrown when a class of an object
     *             to be serialized is not found.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {

        // The stamp must be read before dispatching, because it decides which form is assumed for
        // the rest of the stream.
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(ObjectGraphUtilities thisObject,
                                  ObjectInput input,
                                  long version,
                                  boolean skipcomment,
                                  boolean generate_missing_info)
            throws IOException, ClassNotFoundException {
        
        // The stamp written by writeExternal selects the current form; any other value goes
        // through readOldVersion, which accepts only OLD_FORMAT_VERSION_UID and throws
        // InvalidClassException for everything else.
        if ( version==EXTERNALIZATION_VERSION_UID ) {
            return readVersion957977401221134810L( input,  version,  generate_missing_info);
        } else {
	    boolean ret = readOldVersion( input,  version,  skipcomment,  generate_missing_info);
            // an old format read from the persistence layer requests a rewrite
            if (input instanceof PDSObjectInput){
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return ret;
        }
    }

    private boolean readOldVersion(ObjectInput input,
                                   long version,
                                   boolean skipcomment,
                                   boolean generate_missing_info)
            throws IOException, ClassNotFoundException {

        boolean newFormat = true;

        // Only the one old stamp is accepted; any unknown value stops the read here rather than
        // reading further bytes with the wrong layout.
        if (version != OLD_FORMAT_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
                    " stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        // Neither form carries data beyond the version stamp, so nothing more is read and true is
        // returned for both.
        return newFormat;
    }

// Public Methods -------------------------------------------

    /**
     * Generates a unique identifier that may be used as the value of an <blockquote>id</blockquote>.
     *
     * @return the new UUID.
     * @throws ObjectGraphException if an exception occurs generating the <code>id</code>.
     */
    public static String newId()
            throws ObjectGraphException {

        try {
            // A new generator is created on each call; a failure to create it is reported as
            // ObjectGraphException.
            return new BasicUuidGenerator().newId().toString();
        } catch (UuidGeneratorCreationException ugce) {
            throw new ObjectGraphException(ugce);
        }
    }

    /**
     * Creates an instance of the class represented by <blockquote>className</blockquote>
     * using that class's default constructor.  The caller must make sure the class being
     * newly instantiated can be loaded on the current class path.
     *
     * @param className
     * @return the newly instantiated object.
     **/
    public static Object newInstance(String className)
            throws ObjectGraphException {

        try {
            // Class.forName here resolves the name with the class loader of ObjectGraphUtilities,
            // which is why the class must be on that loader's path.
            Class cls = Class.forName(className);
            Constructor cons = null;

            // getConstructor finds only a public no-argument constructor; a class with a
            // non-public or no default constructor fails with NoSuchMethodException.
            cons = cls.getConstructor(); //default 0 arg constructor

            return cons.newInstance();
        } catch (ClassNotFoundException cnfe) {
            throw new ObjectGraphException(cnfe);
        } catch (NoSuchMethodException nsme) {
            throw new ObjectGraphException(nsme);
        } catch (SecurityException se) {
            throw new ObjectGraphException(se);
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and is wrapped again here.
            throw new ObjectGraphException(ite);
        } catch (IllegalAccessException iae) {
            throw new ObjectGraphException(iae);
        } catch (InstantiationException ie) {
            throw new ObjectGraphException(ie);
        }
    }

    /**
     * Creates an instance of the class represented by <blockquote>classObj</blockquote>
     * using that class's default constructor.  The caller must make sure the class being
     * newly instantiated can be loaded on the current class path.
     *
     * @param classObj
     * @return the newly instantiated object.
     **/
    public static Object newInstance(Class classObj)
            throws ObjectGraphException {

        // The class is loaded again by name, so a class defined by a different loader may fail or
        // resolve to another class with the same name.
        return ObjectGraphUtilities.newInstance(classObj.getName());
    }

    /**
     * Constuct and return a new copy of the specified <blockquote>ObjectGraphNode</blockquote>.
     *
     * @param  newNode <blockquote> @see wt.graph.ObjectGraphNode <blockquote>
     * @return ObjectGraphNode The newly copied node.
     */
    public static ObjectGraphNode copyOf(ObjectGraphNode newNode)
            throws ObjectGraphException {

        return (ObjectGraphNode) newObject(newNode);
    }

    /**
     * Constuct and return a new copy of the specified <blockquote>ObjectGraphEdge</blockquote>.
     *
     * @param  newEdge <blockquote> @see wt.graph.ObjectGraphEdge <blockquote>
     * @return ObjectGraphEdge The newly copied edge.
     */
    public static ObjectGraphEdge copyOf(ObjectGraphEdge newEdge)
            throws ObjectGraphException {

        return (ObjectGraphEdge) newObject(newEdge);
    }

    /**
     * @param vector wt.graph.ObjectGraphNode objects.
     * @return an array and trim the size containing wt.graph.ObjectGraphNode objects.
     */
    public static ObjectGraphNode[] getNodeArrayFrom(Vector vector) {

        // trimToSize changes the capacity of the caller's vector. A null vector throws
        // NullPointerException, an empty one gives a zero-length array, and copyInto throws
        // ArrayStoreException if an element is not an ObjectGraphNode.
        vector.trimToSize();
        ObjectGraphNode[] nodes = new ObjectGraphNode[vector.size()];
        vector.copyInto(nodes);
        return nodes;
    }

    /**
     * @param nodes array containing wt.graph.ObjectGraphNode objects.
     * @return a trimmed Vector containing wt.graph.ObjectGraphNode objects, or null if <blockquote>nodes</blockquote>
     * is null.
     */
    public static Vector getNodeVectorFrom(ObjectGraphNode[] nodes) {

        Vector vector = null;

        // A null array gives null, not an empty vector; an empty array gives an empty vector.
        if (nodes != null) {
            vector = new Vector( nodes.length );

            for (int i = 0; i < nodes.length; i++)
                vector.addElement(nodes[i]);

            vector.trimToSize();
        }

        return vector;
    }

    /**
     * @param vector wt.graph.ObjectGraphEdge objects.
     * @return an array and trim the size containing wt.graph.ObjectGraphEdge objects.
     */
    public static ObjectGraphEdge[] getEdgeArrayFrom(Vector vector) {

        vector.trimToSize();
        ObjectGraphEdge[] edges = new ObjectGraphEdge[vector.size()];
        vector.copyInto(edges);
        return edges;
    }

    /**
     * @param edges array containing wt.graph.ObjectGraphEdge objects.
     * @return a trimmed Vector containing wt.graph.ObjectGraphEdge objects, or null if <blockquote>edges</blockquote>
     * is null.
     */
    public static Vector getEdgeVectorFrom(ObjectGraphEdge[] edges) {

        Vector vector = null;

        if (edges != null) {
            vector = new Vector( edges.length );

            for (int i = 0; i < edges.length; i++)
                vector.addElement(edges[i]);

            vector.trimToSize();
        }

        return vector;
    }

    /**
     * @param vector wt.graph.ObjectGraphTemplate objects.
     * @return an array and trim the size containing wt.graph.ObjectGraphTemplate objects.
     */
    public static ObjectGraphTemplate[] getFragArrayFrom(Vector vector) {

        vector.trimToSize();
        ObjectGraphTemplate[] frags = new ObjectGraphTemplate[vector.size()];
        vector.copyInto(frags);
        return frags;
    }

    /**
     * @param frags array containing wt.graph.ObjectGraphTemplate objects.
     * @return a trimmed Vector containing wt.graph.ObjectGraphTemplate objects, or null if <blockquote>frags</blockquote>
     * is null.
     */
    public static Vector getFragVectorFrom(ObjectGraphTemplate[] frags) {

        Vector vector = null;

        if (frags != null) {
            vector = new Vector( frags.length );

            for (int i = 0; i < frags.length; i++)
                vector.addElement(frags[i]);

            vector.trimToSize();
        }

        return vector;
    }

    /**
     * @param vector String objects.
     * @return an array and trim the size containing String objects.
     */
    public static String[] getStringArrayFrom(Vector vector) {

        vector.trimToSize();
        String[] strings = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    /**
     * @param id the id of the node to get.
     * @param nodes array of nodes to search.
     * @return the node with ID matching <blockquote>id</blockquote> or null if not found.
     */
    public static ObjectGraphNode getNode(String id, ObjectGraphNode[] nodes) {

        ObjectGraphNode node = null;

        // Linear search that returns the first match, so with duplicate ids later nodes are never
        // found. A null element or a null getId result throws NullPointerException; a null id
        // never matches and gives null.
        for (int i = 0; i < nodes.length; i++) {
            ObjectGraphNode tmp = nodes[i];

            if (tmp.getId().equals(id)) {
                node = tmp;
                break;
            }
        }

        return node;
    }

    /**
     * @param id the id of the node to get.
     * @param nodes vector of nodes to search.
     * @return the node with ID matching <blockquote>id</blockquote> or null if not found.
     */
    public static ObjectGraphNode getNode(String id, Vector nodes) {

        ObjectGraphNode node = null;

        for (int i = 0; i < nodes.size(); i++) {
            // The cast throws ClassCastException if the vector holds anything other than
            // ObjectGraphNode.
            ObjectGraphNode tmp = (ObjectGraphNode) nodes.elementAt(i);

            if (tmp.getId().equals(id)) {
                node = tmp;
                break;
            }
        }

        return node;
    }

    /**
     * @param id the id of the edge to get.
     * @param edges array of edges to search.
     * @return the edge with ID matching <blockquote>id</blockquote> or null if not found.
     */
    public static ObjectGraphEdge getEdge(String id, ObjectGraphEdge[] edges) {

        ObjectGraphEdge edge = null;

        for (int i = 0; i < edges.length; i++) {
            ObjectGraphEdge tmp = edges[i];

            if (tmp.getId().equals(id)) {
                edge = tmp;
                break;
            }
        }

        return edge;
    }

    /**
     * @param id the id of the edge to get.
     * @param edges vector of edges to search.
     * @return the edge with ID matching <blockquote>id</blockquote> or null if not found.
     */
    public static ObjectGraphEdge getEdge(String id, Vector edges) {

        ObjectGraphEdge edge = null;

        for (int i = 0; i < edges.size(); i++) {
            ObjectGraphEdge tmp = (ObjectGraphEdge) edges.elementAt(i);

            if (tmp.getId().equals(id)) {
                edge = tmp;
                break;
            }
        }

        return edge;
    }

    /**
     * Prints out the entire graph and all Template fragments, if applicable.
     *
     * @param graph the ObjectGraph to print.
     * @param type of the graph to print.
     * @param seed the name the graph is printed for.
     */
    public static void print(ObjectGraph graph, String type, String seed) {

        System.out.println();
        System.out.println(type + " graph for: " + seed);

        // print entire graph...
        ObjectGraphNode[] graphNodes = (ObjectGraphNode[]) graph.getNodeList();
        ObjectGraphEdge[] graphEdges = (ObjectGraphEdge[]) graph.getEdgeList();
        ObjectGraphUtilities.print(graphNodes);
        ObjectGraphUtilities.print(graphEdges);

        // print fragments, if Template
        if (graph instanceof ObjectGraphTemplate) {
            ObjectGraphTemplate template = (ObjectGraphTemplate) graph;

            // getFragmentList is called again on each pass; it must return the same fragments each
            // time for the index to stay in step.
            for (int i = 0; i < template.getFragmentList().length; i++) {
                ObjectGraphTemplate fragment = template.getFragmentList()[i];
                System.out.println();
                System.out.println(type + " fragment " + i + " for: " +
                        fragment.getRoot().getInfo().getImage());
                ObjectGraphNode[] fragmentNodes = (ObjectGraphNode[]) fragment.getNodeList();
                ObjectGraphEdge[] fragmentEdges = (ObjectGraphEdge[]) fragment.getEdgeList();
                ObjectGraphUtilities.print(fragmentNodes);
                ObjectGraphUtilities.print(fragmentEdges);
            }
        }
    }

    /**
     * Prints out the objects contained in the array of ObjectGraphNodes.
     *
     * @param nodes the nodes to print.
     */
    public static void print(ObjectGraphNode[] nodes) {

        for (int i = 0; i < nodes.length; i++) {
            ObjectGraphNode node = nodes[i];
            ObjectGraphUtilities.print(node, "   Node[" + i + "]: ");
            // Alias lines appear only for template nodes, indented under the node they belong to.
            if (node instanceof ObjectGraphNodeTemplate) {
                ObjectGraphNodeTemplate tNode = (ObjectGraphNodeTemplate) node;

                for (int j = 0; j < tNode.getAliasList().length; j++)
                    System.out.println("      Alias: " + tNode.getAliasList()[j]);
            }
        }
    }

    /**
     * Prints out the objects contained in the array of ObjectGraphEdges.
     *
     * @param edges the edges to print.
     */
    public static void print(ObjectGraphEdge[] edges) {

        for (int i = 0; i < edges.length; i++)
            ObjectGraphUtilities.print(edges[i], "   Edge[" + i + "]: ");
    }

    /**
     * Prints out the object contained in the ObjectGraphNode.
     *
     * @param node the node to print.
     * @param prefix the prefix of to print before the image of the node.
     */
    public static void print(ObjectGraphNode node, String prefix) {

        // A null node is printed as the prefix followed by "null", so gaps in a node array still
        // produce one line each.
        if (node != null)
            System.out.println(prefix + node.getInfo().getImage() + ", ID: " +
                    node.getId().toString());
        else
            System.out.println(prefix + node);
    }

    /**
     * Prints out the object contained in the ObjectGraphEdge.
     *
     * @param edge the edge to print.
     * @param prefix the prefix of to print before the image of the edge.
     */
    public static void print(ObjectGraphEdge edge, String prefix) {

        if (edge != null) {
            System.out.println(prefix + edge.getInfo().getImage() + ", ID: " +
                    edge.getId().toString());
            // The origin is printed as role A and the neighbor as role B; both may be null and are
            // then printed as null.
            ObjectGraphUtilities.print((ObjectGraphNode) edge.getOrigin(), "      Role A Node: ");
            ObjectGraphUtilities.print((ObjectGraphNode) edge.getNeighbor(), "      Role B Node: ");
        } else
            System.out.println(prefix + edge);
    }

    private boolean readVersion957977401221134810L(ObjectInput input,
                                                   long version,
                                                   boolean generate_missing_info)
            throws IOException, ClassNotFoundException {

        // nothing else is stored in this format
        return true;
    }

    /**
     * Deep copy by a Java serialization round trip, so every object reachable from the argument
     * must be Serializable, or an IOException ends the copy. A null argument is written and read
     * back as null, so copyOf(null) returns null.
     */
    private static Object newObject(Object objectToCopy)
            throws ObjectGraphException {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(objectToCopy);
            // Flushing is required before toByteArray so that data still buffered in the
            // ObjectOutputStream reaches the byte array; without it readObject could hit the end
            // of the stream.
            oos.flush();

            ByteArrayInputStream bais =
                    new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);

            Object anObject = ois.readObject();
            oos.close();
            ois.close();

            return anObject; //object converted to proper type on return
        } catch (OptionalDataException ode) {
            throw new ObjectGraphException("Cannot make a new copy of the object " +
                    objectToCopy.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new ObjectGraphException("Cannot make a new copy of the object " +
                    objectToCopy.toString());
        } catch (IOException ioe) {
            throw new ObjectGraphException("Cannot make a new copy of the object " +
                    objectToCopy.toString());
        }
    }
}
