/*
 * Renders a tree as a Graphviz dot graph in which each node becomes a nested cluster subgraph.
 * Each cluster is followed by parent-to-child edges, and leaves are written as lone nodes. Values
 * appear through their string form. For example, Root{A{B}} nests cluster-Root, cluster-A and
 * cluster-B, with edges A->B and Root->A.
 */
package tv.velbedex.hfsm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Graphviz dot-file writer for state trees
 */
public class TreeWriter {
    /**
     * Writes tree to output stream using UTF-8 charset
     */
    public static <E> void writeDot(Tree<E> tree, OutputStream stream) throws IOException {
        // Wraps the stream in a UTF-8 writer, and closing that writer at the end also closes the
        // given stream.
        writeDot(tree, new OutputStreamWriter(stream, Charset.forName("UTF-8")));
    }

    /**
     * Writes tree to writer
     */
    public static <E> void writeDot(Tree<E> tree, Writer writer) throws IOException {
        // The first line is a dot comment holding the whole tree's toString.
        writer.write(String.format(Locale.US, "/* %s */\n", tree.toString()));
        writer.write("digraph G {\n");
        writeCluster(tree, writer);
        writer.write("}\n");
        // The writer is closed after the closing brace, so it cannot be reused by the caller.
        writer.close();
    }

    private static <E> void writeCluster(Tree<E> tree, Writer writer) throws IOException {
        // Graphviz draws a subgraph as a boxed cluster only when its name starts with "cluster".
        writer.write(String.format(Locale.US, "subgraph \"cluster-%s\" {\n", tree.value));
        for (Tree<E> child : tree.children) {
            writeCluster(child, writer);
        }
        for (Tree<E> child : tree.children) {
            writer.write(String.format(Locale.US, "%s->%s;\n", tree.value, child.value));
        }
        if (tree.children.isEmpty()) {
            writer.write(String.format(Locale.US, "%s;\n", tree.value));
        }
        writer.write("}\n");
    }

}
