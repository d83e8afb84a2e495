/*
 * Runs once per frame as a scene system, counting frames and, once more than 5000 ms have passed
 * since the last report, logging the frame count, the number of entities with a Transform and the
 * viewer position. getSceneSnapshot reads the same frame counter and runs its own Transform query
 * to build a JSON object with frame, timestamp, full viewer pose and entity ids. frameCount and
 * lastLogTime are the only state, and execute is the only method that writes them.
 */
package com.meta.spatial.debugtools

import android.util.Log
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.toolkit.AppSystemActivity
import org.json.JSONArray

/**
 * AIDebugToolsSystem - Scene observer system
 * 
 * Provides diagnostic information about the scene state for debugging purposes.
 */
class AIDebugToolsSystem(
    private val activity: AppSystemActivity
) : SystemBase() {

    companion object {
        private const val TAG = "AIDebugToolsSystem"
        private const val LOG_INTERVAL_MS = 5000L // Log diagnostics every 5 seconds
    }

    private var frameCount = 0L
    /**
     * Starts at construction time, so the first log comes roughly five seconds after the system is
     * created, not on the first frame.
     */
    private var lastLogTime = System.currentTimeMillis()

    override fun execute() {
        frameCount++

        // Periodically log scene diagnostics
        if (System.currentTimeMillis() - lastLogTime > LOG_INTERVAL_MS) {
            logSceneState()
            // The clock is read again after logging, so time spent in logSceneState pushes the
            // next report later.
            lastLogTime = System.currentTimeMillis()
        }
    }

    private fun logSceneState() {
        // Get viewer pose
        val viewerPose = scene.getViewerPose()
        
        val transformQuery = Query.where(LogTransformQuery)
        val entities = transformQuery.eval().toList()
        val entityCount = entities.size
        // Entities and Transforms print the same number: the size of the one Transform query.
        Log.d(TAG, "Frame: $frameCount | Entities: $entityCount | Transforms: $entityCount | Viewer: ${viewerPose.t}")
    }
    
    /**
     * Get scene snapshot for API queries.
     */
    fun getSceneSnapshot(): org.json.JSONObject {
        val viewerPose = scene.getViewerPose()
        val json = org.json.JSONObject()
        
        json.put("frame", frameCount)
        json.put("timestamp", System.currentTimeMillis())
        
        // Viewer pose
        val poseObj = org.json.JSONObject()
        poseObj.put("x", viewerPose.t.x)
        poseObj.put("y", viewerPose.t.y)
        poseObj.put("z", viewerPose.t.z)
        poseObj.put("qx", viewerPose.q.x)
        poseObj.put("qy", viewerPose.q.y)
        poseObj.put("qz", viewerPose.q.z)
        poseObj.put("qw", viewerPose.q.w)
        json.put("viewer_pose", poseObj)
        
        // Entity count using query
        val transformQuery = Query.where(SnapshotTransformQuery)
        val transformedEntities = transformQuery.eval().toList()
        json.put("entity_count", transformedEntities.size)
        
        val entityIds = JSONArray()
        transformedEntities.forEach { entityIds.put(it.id) }
        json.put("entities", entityIds)
        
        return json
    }
}
