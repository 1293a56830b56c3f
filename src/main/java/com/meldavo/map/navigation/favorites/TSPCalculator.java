package com.meldavo.map.navigation.favorites;

import com.meldavo.map.navigation.ShortestPath;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Greedy nearest-neighbour tour over a matrix of shortest path weights. It returns matrix indices
 * in visiting order.
 */
public class TSPCalculator {

 private Stack<Integer> stack;

 public TSPCalculator() {
   this.stack = new Stack<Integer>();
 }

 /**
  * Approximates the solution for traveling salesman problem using nearest neighbor algorithm
  * @param adjacenyMatrix The adjacent Matrix of vertices with shortest path weight
  * @param startingVertexIndex The index of the starting point for the solution i.e user selected booth location
  */
 public ArrayList<Integer> calculateTsp(ShortestPath adjacenyMatrix[][], int startingVertexIndex) {

     ArrayList<Integer> sequence = new ArrayList<>();
   sequence.add(startingVertexIndex);

   int number_of_nodes = adjacenyMatrix[0].length;
   int[] visited = new int[number_of_nodes + 1];
   visited[startingVertexIndex] = 1;
   stack.push(startingVertexIndex);

   int element = 0;
   int dst = 0;
   boolean minimum_flag = false;
   System.out.println("\n The citys are visited as follows: \n");
   System.out.print(startingVertexIndex + "\t");

   while (!stack.isEmpty()) {
     element = stack.peek();
     // Weights at or above this starting minimum (Integer.MAX_VALUE) are never chosen.
     double min = 2147483647;
     // dst starts at 1, so index 0 is never picked as a next stop. It appears only when it is the
     // start, which is why callers pass 0.
     for (dst = 1; dst < number_of_nodes; dst++) {
         double weight = adjacenyMatrix[element][dst].getWeight();
         // Weights of -1 (self paths) are excluded, as are visited indices.
         if ((weight > -1) && (visited[dst] == 0 && min > weight)) {
         min = weight;
         minimum_flag = true;
         startingVertexIndex = dst;
       }
     }

     if (minimum_flag) {
       visited[startingVertexIndex] = 1;
       stack.push(startingVertexIndex);
       System.out.print(startingVertexIndex + "\t");
       minimum_flag = false;

       sequence.add(startingVertexIndex);
       continue;
     }

     // No unvisited neighbour is left from this element, so the search backtracks to the previous
     // stop on the stack.
     stack.pop();
   }

   return sequence;
 }
}
