package com.meldavo.map.navigation.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.widget.TimeWatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the favorite booth location uuids and the precomputed shortest paths between them, and
 * orders them into a visiting route. Shortest paths are stored under the key first uuid + second
 * uuid, so each direction has its own entry and a uuid paired with itself has its own key.
 */
public class MapFavoritesNavigationManager {

   private static MapFavoritesNavigationManager instance = null;

   /**
    * The context is held weakly so the singleton does not keep it alive. Once it is cleared,
    * lookups return null or empty results, or do nothing.
    */
   private WeakReference<Context> weakContext;

   ShortestPath[][] adjacency_matrix;
   ArrayList<String> favoritesBoothLocationUuidList = new ArrayList<String>();
   HashMap<String,ShortestPath> favoritesShortestPathsMap = new HashMap<String,ShortestPath>();


   /**
    * Singleton Constructor.
    */
   public MapFavoritesNavigationManager(Context context) {
      weakContext = new WeakReference<Context>(context);
      reset();
   }

   /**
    * Creates and returns an instance of the map navigation favorites manager.
    *
    * @param c A context.
    * @return The instance of the manager.
    */
   public static MapFavoritesNavigationManager getInstance(Context c) {
      if (instance == null) {
         synchronized (MapFavoritesNavigationManager.class) {
            if (instance == null) {
               instance = new MapFavoritesNavigationManager(c);
            }
         }
      }
      return instance;
   }

   /**
    * Reset map favorites manager instance.
    */
   public void resetManager() {
      // Only the static reference and the path map are cleared. Callers still holding this object
      // keep its booth location list, and the next getInstance builds a new manager.
      instance = null;
      favoritesShortestPathsMap.clear();
   }
   /**
    * Reset map favorites instance variables.
    */
   private void reset(){
      adjacency_matrix = null;
      favoritesBoothLocationUuidList.clear();
   }

   /**
    * Create a background thread and start precalculating all possible shortest paths between all reacheable
    * selected booths in the map graph.
    */
   public void preCalculateMapFavoritesNavigationShortestPathsTask(){

      // Create a separate thread to calculate the shortest paths for user selected booths.
      AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

         @Override
         public void doOnBackground() {

            // Runs on the map navigation executor. The list must be rebuilt before the pair loop,
            // because the loop reads only favoritesBoothLocationUuidList.
            TimeWatch watch = TimeWatch.start();
               // Initialize selected booths and do the precalculation in background thread
               prepareFavoriteBoothLocationsArrayList();
               preCalculateFavoriteshortestPaths();

            watch.printMillis("=======> Finish Pre Calculation of Shortest Paths");

            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
               @Override
               public void doInUIThread() {
                  System.out.print("Finish Pre Calculate Map Favorites Navigation Shortest Paths Task");
               }
            });
         }

      }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());

   }

   /**
    * Create a background thread and start calculating all possible shortest paths between all reacheable
    * selected booths in the map graph.
    * @param remove Denotes if new favorite booth is added or removed
    * @param boothUuid The uuid of the new booth to be calculated the shortest paths
    */
   public void calculateMapFavoritesNavigationShortestPathsTask(final boolean remove, final String boothUuid){

      // Create a separate thread to calculate the shortest paths for user selected booths.
      AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

         @Override
         public void doOnBackground() {

            TimeWatch watch = TimeWatch.start();
               // Initialize selected booths and do the precalculation in background thread
               ArrayList<String> boothLocationUuidsList = getBoothLocationsArrayList(remove, boothUuid);
               // A removal only drops the uuids from the list. Their path map entries stay, and
               // the matrix only looks up pairs that are still in the list.
               if(!remove){
                  calculateFavoritesShortestPaths(boothLocationUuidsList);
               }

            watch.printMillis("=======> Finish Calculation of Shortest Paths");

            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
               @Override
               public void doInUIThread() {
                  System.out.print("Finish Calculate Map Favorites Navigation Shortest Paths Task");
               }
            });
         }
      }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
   }

   /**
    * Call the calculateTSP to sort the favoritesBoothLocationUuidList
    * @param startingBoothLocationUuid The starting Booth Location Uuid
    * @return If the TSP calculation has been completed without errors
    */
   public boolean executeTSPTask(String startingBoothLocationUuid){

      //reorder the favoriteBoothLocationUuidList and make the selected user booth location the first in the list
      reorderSelectedBoothLocationToPositionInList(startingBoothLocationUuid, 0);

      // The start uuid must be at index 0 before the matrix is built, because executeTSP starts
      // the calculator at index 0. If the uuid is not in the list, the order is left unchanged.
      boolean status = prepareAdjacencyMatrix();
      if(status){
         printMatrix();
         executeTSP();
      }
      return status;
   }

   /**
    * Get the favoritesBoothLocationUuidList
    * @return returns The favoritesBoothLocationUuidList
    */
   public ArrayList<String> getFavoritesBoothLocationUuidList() {
      return favoritesBoothLocationUuidList;
   }

   /**
    * Check if the event has enabled favorites Navigation, the event has graph
    * and if its booth entity thus favoritable.
    * @param entityAlias The current Entity Alias.
    */
   public boolean canCalculateShortestPaths(DatabaseEntityHelper.DatabaseEntityAliases entityAlias){
      // The alias is compared by name, ignoring case, so only BOOTH entities qualify.
      return ((weakContext.get() != null)
          && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()
          && MapNavigationManager.getInstance(weakContext.get()).isEventGraphCreated())
          && entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name());
   }

   /**
    * Get the user selected booth uuids list
    * @return The users selected booth uuids list
    */
   public ArrayList<String> getFavoriteBoothUuidsList(){

      if(weakContext.get() == null){
         return null;
      }

      return FavoritesManager.getInstance(weakContext.get())
          .getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
   }

   /**
    * Reorder function for favoritesBoothLocationUuidList based on the solution that TSPCalculator return
    * @param boothLocationsList The list that the TSPCalculator suggest
    */
   private void reorderBoothLocationsList(ArrayList<Integer> boothLocationsList) {

      // A copy, so each TSP index is looked up in the order the TSP was computed on.
      ArrayList<String> boothLocationUuids = new ArrayList<>(favoritesBoothLocationUuidList);
      for (int i = 0; i < boothLocationsList.size(); i++) {
         reorderSelectedBoothLocationToPositionInList(boothLocationUuids.get(boothLocationsList.get(i)), i);
      }
   }

   /**
    * Reorder function for favoritesBoothLocationUuidList based on the solution that TSPCalculator return
    * @param startingBoothLocationUuid The starting Booth Location Uuid
    * @param position The desired position of the startingBoothLocationUuid in the list
    */
   private void reorderSelectedBoothLocationToPositionInList(String startingBoothLocationUuid, int position) {
      if(startingBoothLocationUuid != null && favoritesBoothLocationUuidList.contains(startingBoothLocationUuid)){
         favoritesBoothLocationUuidList.remove(startingBoothLocationUuid);
         favoritesBoothLocationUuidList.add(position, startingBoothLocationUuid);
      }
   }

   /**
    * Get User selected favorites Booths and find and add them to favoritesBoothLocationUuidList
    * which holds all booth locations that handled from TSPCalculator.
    */
   private void prepareFavoriteBoothLocationsArrayList(){
      // Rebuilds from scratch. contains() keeps a location shared by several booths to one entry.
      reset();

      // Get User selected favorites Booths and find and add them to boothLocationsList from HashMap<String, Vertex> graph
      ArrayList<String> boothUuidsList = getFavoriteBoothUuidsList();
      if(boothUuidsList == null){
         return;
      }

      for(String boothUuid: boothUuidsList){
         if(boothUuid != null){
            ArrayList<String> boothLocationUuids = getBoothLocationsListForBoothUuid(boothUuid);
            for(String boothLocationUuid: boothLocationUuids){
               if(!favoritesBoothLocationUuidList.contains(boothLocationUuid)){
                  favoritesBoothLocationUuidList.add(boothLocationUuid);
               }
            }
         }
      }
   }

   /**
    * Get the new User selected favorite Booth and find and add it to favoritesBoothLocationUuidList
    * which holds all booth locations that handled from TSPCalculator.
    * @param toBeRemoved A is user selected booth was removed or not
    * @param boothUuid The uuid of the added or removed booth
    * @return Returns the boothLocationUuids added or removed from favoritesBoothLocationUuidList
    */
   private ArrayList<String> getBoothLocationsArrayList(boolean toBeRemoved, String boothUuid){
      ArrayList<String> boothLocationUuids = null;
      //Get the new User selected favorites Booth and find and add it to boothLocationsList from HashMap<String, Vertex> graph
      boothLocationUuids = getBoothLocationsListForBoothUuid(boothUuid);
      for (String boothLocationUuid: boothLocationUuids){
         if((toBeRemoved) && (favoritesBoothLocationUuidList.contains(boothLocationUuid))){
            favoritesBoothLocationUuidList.remove(boothLocationUuid);
         }else if(!toBeRemoved && !favoritesBoothLocationUuidList.contains(boothLocationUuid)){
            // This branch runs only on an add, and appends only uuids not already in the list.
            favoritesBoothLocationUuidList.add(boothLocationUuid);
         }
      }
      return boothLocationUuids;
   }

   /**
    * Get the graph boothLocation Uuids list for the passed booth Uuid.
    * @param booth_uuid The booth uuid
    * @return The graph booth locations list.
    */
   private ArrayList<String> getBoothLocationsListForBoothUuid(String booth_uuid){

      if(weakContext.get() == null){
         return new ArrayList<String>();
      }

      ArrayList<String> boothLocationUuids = new ArrayList<String>();
      String[] select_fields = new String[] {EntityColumns._ID, EntityColumns.UUID, EntityColumns.BOOTH_NUMBER,
          EntityColumns.LOCATION};

      Cursor c = DBQueriesProvider.getBoothLocationQuery(weakContext.get(),
          booth_uuid, EntityColumns.BOOTH, select_fields).toCursor(weakContext.get());

      // The cursor is closed whether or not it returned rows. Rows without a UUID are skipped.
      if (c != null && c.getCount() > 0) {
         if(c.moveToFirst()){
            do{
               // Paste all values to ContentValues
               ContentValues entity_cv = new ContentValues();
               DatabaseUtils.copyCursorToContentValues(c, entity_cv);
               String boothLocationUuid = entity_cv.getAsString(EntityColumns.UUID);
               if(boothLocationUuid != null){
                  boothLocationUuids.add(boothLocationUuid);
               }
            }while (c.moveToNext());
         }
         c.close();
      } else if (c != null) {
         c.close();
      }
      return boothLocationUuids;
   }

   /**
    * Pre Calculate the shortest paths for all arrayItems.
    * @return If the calculation has been completed without errors
    */
   private boolean preCalculateFavoriteshortestPaths(){

      int size = favoritesBoothLocationUuidList.size();
      for(int i=0; i<size; i++){
         // j starts at i, so each unordered pair is visited once. addShortestPathsToMap stores
         // both directions, and i == j stores the self entry.
         for(int j=i; j<size;j++){
            String firstBoothLocationUuid = favoritesBoothLocationUuidList.get(i);
            String secondBoothLocationUuid = favoritesBoothLocationUuidList.get(j);

            if(firstBoothLocationUuid.equalsIgnoreCase(secondBoothLocationUuid)){
               addSimilarShortestPathsToMap(firstBoothLocationUuid);
            }else {
               addShortestPathsToMap(firstBoothLocationUuid, secondBoothLocationUuid);
            }
         }
      }
      return true;
   }

   /**
    * Find all shortest paths for the New User selected favorites Booths and add them
    * to the favoritesShortestPathsMap.
    * @param boothLocationUuids The New User selected favorites booth location uuids
    * @return If the calculation has been completed without errors
    */
   private boolean calculateFavoritesShortestPaths(ArrayList<String> boothLocationUuids){

      //for every new User's selected booth
      for(String boothUuid : boothLocationUuids){
         //for every user's favorites booth
         for(String favoriteBoothUuid : favoritesBoothLocationUuidList){
            // The new uuids are already in the list, so each one also meets itself here and gets
            // its -1 self entry.
            if(boothUuid.equalsIgnoreCase(favoriteBoothUuid)){
               addSimilarShortestPathsToMap(boothUuid);
            } else{
               addShortestPathsToMap(boothUuid, favoriteBoothUuid);
            }
         }
      }
      return true;
   }

   /**
    * Sets same start and end vertex with a shortest path weight of -1
    * @param boothLocationUuid The booth Location Uuid
    */
   private void addSimilarShortestPathsToMap(String boothLocationUuid){
      if(weakContext.get() == null){
         return;
      }

      Vertex passedVertex = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(),
          boothLocationUuid);

      // A weight of -1 with no edges marks a path from a location to itself.
      // prepareAdjacencyMatrix allows -1 only on the diagonal, and TSPCalculator skips weights of
      // -1.
      ShortestPath shortestPathIJ = new ShortestPath
          (passedVertex, passedVertex, -1.0 , new ArrayList<Edge>());
      favoritesShortestPathsMap.put(boothLocationUuid.concat(boothLocationUuid), shortestPathIJ);
   }

   /**
    * Adding the different shortest paths form first to second and second to first
    * @param firstBoothLocationUuid The 1st booth location uuid
    * @param secondBoothLocationUuid The 2nd booth location uuid
    */
   private void addShortestPathsToMap(String firstBoothLocationUuid, String secondBoothLocationUuid){
      if(weakContext.get() == null){
         return;
      }

      Vertex passedVertexFirst = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(),
          firstBoothLocationUuid);
      Vertex passedVertexSecond = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(),
          secondBoothLocationUuid);

      // Both directions are queried separately, so the IJ and JI weights may differ.
      ShortestPath shortestPathIJ = MapNavigationManager.getInstance(weakContext.get()).
          getShortestPath(passedVertexFirst, passedVertexSecond);
      ShortestPath shortestPathJI = MapNavigationManager.getInstance(weakContext.get()).
          getShortestPath(passedVertexSecond, passedVertexFirst);

      favoritesShortestPathsMap.put(firstBoothLocationUuid.concat(secondBoothLocationUuid), shortestPathIJ);
      favoritesShortestPathsMap.put(secondBoothLocationUuid.concat(firstBoothLocationUuid), shortestPathJI);
   }

   /**
    * Prepare the adjacency matrix for TSPCalculator with all shortest paths
    * @return A boolean value that indicates if the preparation has been completed
    */
   private boolean prepareAdjacencyMatrix() {

      // Every ordered pair of list uuids must already have a map entry. The list order decides the
      // matrix indices, with index 0 as the TSP start.
      int size = favoritesBoothLocationUuidList.size();
      adjacency_matrix = new ShortestPath[size][size];

      for(int i=0; i<size; i++){
         for(int j=i; j<size;j++){
            String firstBoothLocationUuid = favoritesBoothLocationUuidList.get(i);
            String secondBoothLocationUuid = favoritesBoothLocationUuidList.get(j);

            ShortestPath shortestPath_IJ = favoritesShortestPathsMap.get(firstBoothLocationUuid.concat(secondBoothLocationUuid));
            ShortestPath shortestPath_JI = favoritesShortestPathsMap.get(secondBoothLocationUuid.concat(firstBoothLocationUuid));

            // Any -1 weight between two different locations aborts the whole preparation. The
            // matrix is then left partly filled and the TSP is not run.
            if((shortestPath_IJ.getWeight() == -1) || (shortestPath_JI.getWeight() == -1)){
               if(i != j){
                  return false;
               }
            }

            adjacency_matrix[i][j] = shortestPath_IJ;
            adjacency_matrix[j][i] = shortestPath_JI;
         }
      }
      return true;
   }

   /**
    * Print the adjacency matrix
    */
   private void printMatrix() {
      for (ShortestPath[] anAdjacency_matrix : adjacency_matrix) {
         System.out.println("\n");
         for (int j = 0; j < adjacency_matrix.length; j++) {
            if (anAdjacency_matrix[j] != null) {
               // The cast truncates the weight, so 12.7 prints as 12. Cells that are still null
               // are skipped.
               System.out.print((int) anAdjacency_matrix[j].getWeight() + "\t");
            }
         }
      }
   }

   /**
    * Call the TSPCalculator to order the favoritesBoothLocationUuidList for the shortest path
    */
   private void executeTSP(){
      TSPCalculator tspCalculator = new TSPCalculator();
      ArrayList<Integer> boothLocationsList = tspCalculator.calculateTsp(adjacency_matrix, 0);
      System.out.println("\n" + boothLocationsList);
      reorderBoothLocationsList(boothLocationsList);
   }

}
