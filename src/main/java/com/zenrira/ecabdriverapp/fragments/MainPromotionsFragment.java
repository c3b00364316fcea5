/*
 * Lists promotions from the server in a RecyclerView, narrowed by a chip group to news, promotion,
 * alert or all types, where all is sent as a null type. currentFilter records the selected type,
 * and every chip change and every onResume requests the list for it. Each reply is dropped unless
 * its type still equals currentFilter, so a slow earlier request cannot replace a newer selection.
 * Four helpers switch visibility among the loading, empty and list views.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.Model.PromotionResponse;
import com.zenrira.ecabdriverapp.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainPromotionsFragment extends Fragment {
    private RecyclerView promotionsRecyclerView;
    private LinearLayout loadingContainer;
    private LinearLayout emptyContainer;
    private ChipGroup filterChipGroup;
    private Chip chipAll, chipNews, chipPromotions, chipAlerts;
    private PromotionsAdapter adapter;
    private ApiService apiService;
    /**
     * null stands for all types and is also what the All chip maps to, and Objects.equals in the
     * callbacks lets null match null.
     */
    private String currentFilter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_promotions, container, false);
        
        promotionsRecyclerView = view.findViewById(R.id.promotionsRecyclerView);
        loadingContainer = view.findViewById(R.id.loadingContainer);
        emptyContainer = view.findViewById(R.id.emptyContainer);
        filterChipGroup = view.findViewById(R.id.filterChipGroup);
        chipAll = view.findViewById(R.id.chipAll);
        chipNews = view.findViewById(R.id.chipNews);
        chipPromotions = view.findViewById(R.id.chipPromotions);
        chipAlerts = view.findViewById(R.id.chipAlerts);
        
        promotionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PromotionsAdapter(getContext());
        promotionsRecyclerView.setAdapter(adapter);
        
        // Initialize API service
        apiService = ApiClient.getApiService();
        
        // Setup filter chips
        setupFilterChips();
        
        // Load data
        loadPromotions(null);
        
        return view;
    }
    
    private void setupFilterChips() {
        filterChipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty set means no chip is checked, and then the previous list and filter are
            // kept.
            if (checkedIds.isEmpty()) return;
            
            // Only the first checked id is read, which is the whole selection when the group
            // allows a single chip.
            int checkedId = checkedIds.get(0);
            String filterType = null;
            
            if (checkedId == R.id.chipNews) {
                filterType = "news";
            } else if (checkedId == R.id.chipPromotions) {
                filterType = "promotion";
            } else if (checkedId == R.id.chipAlerts) {
                filterType = "alert";
            }
            // chipAll will have filterType = null
            
            currentFilter = filterType;
            // currentFilter is assigned just above, before this request starts, so the reply to
            // this request passes the stale check.
            loadPromotions(filterType);
        });
    }
    
    private void loadPromotions(String type) {
        showLoading();
        
        apiService.getPromotions(type).enqueue(new Callback<List<PromotionResponse>>() {
            @Override
            public void onResponse(Call<List<PromotionResponse>> call, Response<List<PromotionResponse>> response) {
                // A reply for a filter no longer chosen, or after leaving the screen, is dropped.
                if (!isAdded() || !java.util.Objects.equals(type, currentFilter)) return;
                hideLoading();
                
                // A non-success status or a missing body shows the empty state plus a toast. An
                // empty list shows the empty state without a toast, and the adapter keeps its old
                // items, hidden.
                if (response.isSuccessful() && response.body() != null) {
                    List<PromotionResponse> promotions = response.body();
                    
                    if (promotions.isEmpty()) {
                        showEmpty();
                    } else {
                        showContent();
                        adapter.setPromotions(promotions);
                    }
                } else {
                    showEmpty();
                    Toast.makeText(getContext(), "Failed to load promotions", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<List<PromotionResponse>> call, Throwable t) {
                if (!isAdded() || !java.util.Objects.equals(type, currentFilter)) return;
                hideLoading();
                showEmpty();
                Log.e("PromotionsFragment", "Error loading promotions", t);
                Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Hides both the list and the empty view. hideLoading later removes only the spinner, so each
     * caller must then choose the empty view or the content.
     */
    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        promotionsRecyclerView.setVisibility(View.GONE);
    }
    
    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }
    
    private void showEmpty() {
        emptyContainer.setVisibility(View.VISIBLE);
        promotionsRecyclerView.setVisibility(View.GONE);
    }
    
    private void showContent() {
        emptyContainer.setVisibility(View.GONE);
        promotionsRecyclerView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onResume() {
        // Reloading with currentFilter keeps the chosen chip's type, and a reply to an earlier
        // request is still shown only if its type equals that filter.
        super.onResume();
        // Refresh data when fragment becomes visible
        loadPromotions(currentFilter);
    }
}
