/*
 * Encodes DNA strings as pairs of bit-coordinates: each base becomes two bits, one per coordinate,
 * and hash pushes them in order from the top bit down, so the last base sits at bit 30 and only
 * the 31 most recent bases survive. Nodes are {x, y, length} arrays. isSuffix, rlce and distance
 * compare two nodes. Add collects node lists per key in a concurrent map, and AddRefSeq sets the
 * root that distanceFromRoot measures from.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.math.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

public class cgr {
    public int n =0 ;
    private IntStream.Builder nodeBuilder = IntStream.builder();

    private int[] rootNode = null;
    private ConcurrentHashMap<Integer, List<int[]>> componentNodes = null;

    /**
     * Index of the highest bit written by hash; bits 0 to 30 leave room for 31 bases, and bit 31
     * stays clear, so the coordinates stay non-negative and >> brings in zeros.
     */
    private int shift = 30;
    /**
     * A maps to {0,0}, C to {0,1}, G to {1,0} and T to {1,1}, case-insensitively; any other
     * character returns {-1,-1}.
     */
    public static Function<Integer, int[]> chr2idx = chr -> {
        int[] idx = {-1,-1};
        switch (Character.toUpperCase((char)chr.intValue())) {
            case 'A':
                idx = new int[] {0,0};
                break;
            case 'C':
                idx = new int[] {0,1};
                break;
            case 'G':
                idx = new int[] {1,0};
                break;
            case 'T':
                idx = new int[] {1,1};
                break;
        }
        return idx;
    };
    /**
     * Inverse of chr2idx; any pair with a value other than 0 or 1 yields an empty string.
     */
    public static Function<int[], String> idx2chr = idx -> {
        String s = "";
        if (idx[0] == 0) {
            if (idx[1] == 0)
                s += "A";
            else if (idx[1] == 1)
                s += "C";
        } else if (idx[0] == 1) {
            if (idx[1] == 0)
                s += "G";
            else if (idx[1] == 1)
                s += "T";
        }
        return s;
    };

    /**
     * Same table as chr2idx, but it takes a Character instead of an integer code.
     */
    public static Function<Character, int[]> char2idx = character -> {
        int[] idx = {-1,-1};
        switch (Character.toUpperCase(character)) {
            case 'A':
                idx = new int[] {0,0};
                break;
            case 'C':
                idx = new int[] {0,1};
                break;
            case 'G':
                idx = new int[] {1,0};
                break;
            case 'T':
                idx = new int[] {1,1};
                break;
        }
        return idx;
    };

    public ConcurrentHashMap<Integer, List<int[]>> getComponentNodes() {
        return componentNodes;
    }

    public void setComponentNodes(ConcurrentHashMap<Integer, List<int[]>> componentNodes) {
        this.componentNodes = componentNodes;
    }

    public int[] getRootNode() {
        return rootNode;
    }

    public void AddRefSeq(int x,int y,byte[] seq){
       int[] hashed= hash(new String(seq));
       // Slots 0 and 1 hold the given x and y, not the hash, so distanceFromRoot measures against
       // those; call this before distanceFromRoot, since rootNode starts null.
       rootNode = new int[]{x,y,hashed[0],hashed[1]};
    }

    public void Add(int key, List<Character> list) {
        int[] idx = hash(list);
        List<int[]> nodes = new ArrayList<>();
        // A key seen before reuses its existing list, so nodes build up per key in insertion
        // order.
        if (componentNodes.containsKey(key))
        nodes = componentNodes.get(key);
        nodes.add(idx);
        componentNodes.put(key,nodes);
    }

    public int[] eatFromLeft(int[] node) {
        // Precedence makes the shift amount shift - node[2], so the mask is the length shifted
        // left by 30 minus the length.
        node[0] &= ~(node[2] << (shift) - node[2]);
        node[1] &= ~(node[2] << (shift) - node[2]);
        node[2] = node[2]-1;
        return node;
    }

    public int rlce(int[] nodeA, int[] nodeB) {
        // k is shift minus Utils.binlog of the larger coordinate difference, then capped at one
        // past either node's length.
        int k = Utils.binlog(Math.max(Math.abs(nodeA[0]-nodeB[0]),Math.abs(nodeA[1]-nodeB[1])));

        k = shift - k;
        if (k > nodeA[2])
            k = nodeA[2] + 1;
        if (k > nodeB[2])
            k = nodeB[2] + 1;
        return k;
    }
    public double distanceFromRoot(int[] node) {
        double max = 1L << (shift+1);
        return Math.sqrt(Math.pow((rootNode[0]-node[0])/max,2) +
                Math.pow((rootNode[1]-node[1])/max,2));
    }
    public double distance(int[] nodeA, int[] nodeB) {
        // Dividing by 2^31 turns each coordinate difference from hash into a fraction between -1
        // and 1.
        double max = 1L << (shift+1);
        return Math.sqrt(Math.pow((nodeB[0]-nodeA[0])/max,2) +
                Math.pow((nodeB[1]-nodeA[1])/max,2));
    }

    public cgr(){
        componentNodes = new ConcurrentHashMap<>();
    }

    private int[] hash(String s) {
        int[] acc = {0, 0, 0};
        Consumer<int[]> sumHash = i -> {
            // Shifting right moves earlier bases down one bit, and the new base enters at bit
            // shift; after "AC", x is 0 and y is 1<<30, and a 32nd base pushes the first one off
            // bit 0.
            acc[0] = (acc[0] >> 1) | ((i[0] & 1) << shift);
            acc[1] = (acc[1] >> 1) | ((i[1] & 1) << shift);
        };
        s.chars().boxed().sequential().map(chr2idx).forEachOrdered(sumHash);

        // The length is the full string length even past 31 bases; isSuffix caps it.
        acc[2] = s.length();
        return acc;
    }

    /**
     * Same encoding as the String overload, fed from a list of Characters through char2idx.
     */
    public int[] hash(List<Character> l) {
        int[] acc = {0, 0, 0};
        Consumer<int[]> sumHash = i -> {
            acc[0] = (acc[0] >> 1) | ((i[0] & 1) << shift);
            acc[1] = (acc[1] >> 1) | ((i[1] & 1) << shift);
        };
        l.stream().sequential().map(char2idx).forEachOrdered(sumHash);

        acc[2] = l.size();
        return acc;
    }

    /**
     * Pushes chrEaten in at bit shift as hash does, then clears bit shift-k in both coordinates.
     */
    private int[] rehash(int[] node, int k, char chrEaten) {
        int[] idx = chr2idx.apply((int)chrEaten);
        node[0] = (node[0] >> 1) | ((idx[0] & 1) << shift);
        node[1] = (node[1] >> 1) | ((idx[1] & 1) << shift);

        node[0] &= ~(1<<(shift-k));
        node[1] &= ~(1<<(shift-k));

        return node;
    }

    public boolean isSuffix(int[] nodeA, int[] nodeB) {
        // k bases are compared, at most 31; shifting right by shift+1-k keeps bits 30 down to
        // 31-k, which hold the last k bases. With a nodeB of length 3 the shift is 28, so the last
        // three bases of each node must match; an empty nodeB shifts by 31, leaves zero on both
        // sides and returns true.
        int k = Math.min(nodeB[2],shift+1);
        int nodeB0 = nodeB[0] >> (shift+1-k) ;
        int nodeB1 = nodeB[1] >> (shift+1-k) ;
        return ((nodeA[0]>>(shift+1-k) == nodeB0) && (nodeA[1]>>(shift+1-k) == nodeB1));
    }

    public static void main(String[] args) {
        String second = "ttgcttgggca";
        String first = "ttgcttgggaa";

        first = first.toUpperCase();

        second = second.toUpperCase();

        cgr cgr = new cgr();
        int[] node1 = cgr.hash(second);
        int[] node2 = cgr.hash(first);
        // The strings share their last base but differ in the one before it, C against A in the y
        // bit, so isSuffix prints false.
        int k = cgr.rlce(node1,node2);
        System.out.println(k);
        System.out.println("done" + cgr.isSuffix(node1, node2));
    }
}
