package com.raltenex.fitbridge;

import android.content.AttributionSource;
import android.content.Context;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.AggregateResult;
import android.health.connect.RecordIdFilter;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.DeleteUsingFiltersRequestParcel;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IEmptyResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.RecordTypeIdentifier;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.StepsRecordInternal;
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the platform's Health Connect service, which Robolectric lacks: an in-memory
 * android.health.connect.aidl.IHealthConnectService that the real HealthConnectManager, and the real
 * connect-client over it, call. It serves the steps calls that the app makes: insert (a client
 * record id that comes again with a higher version replaces the stored record), read by time range
 * with paging, the steps total with its data origins, and delete by record id or client record id.
 * Any other call fails at once.
 */
public final class InMemoryHealthConnectService implements InvocationHandler {
    private final List<StepsRecordInternal> records = new ArrayList<>();
    private int deletesBeforeFailure = Integer.MAX_VALUE;

    /**
     * Registers a fresh, empty service as "healthconnect"; Robolectric keeps the last one between
     * tests.
     */
    public static InMemoryHealthConnectService register() {
        InMemoryHealthConnectService service = new InMemoryHealthConnectService();
        IHealthConnectService binder = (IHealthConnectService) Proxy.newProxyInstance(
            IHealthConnectService.class.getClassLoader(), new Class<?>[]{IHealthConnectService.class}, service);
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, binder);
        return service;
    }

    /**
     * Stores a steps record as the given app would write it; the client record id may be null.
     */
    public synchronized void addSteps(String packageName, String clientRecordId, long startMillis, long endMillis, int count) {
        StepsRecordInternal record = new StepsRecordInternal();
        record.setCount(count);
        record.setStartTime(startMillis);
        record.setEndTime(endMillis);
        record.setPackageName(packageName);
        record.setClientRecordId(clientRecordId);
        store(record);
    }

    /**
     * Serves the given number of deletes more, then answers each delete with an internal error.
     */
    public synchronized void failDeletesAfter(int count) {
        deletesBeforeFailure = count;
    }

    public synchronized List<StepsRecordInternal> steps() {
        return new ArrayList<>(records);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "insertRecords":
                insert((RecordsParcel) args[1], (IInsertRecordsResponseCallback) args[2]);
                return null;
            case "readRecords":
                read((ReadRecordsRequestParcel) args[1], (IReadRecordsResponseCallback) args[2]);
                return null;
            case "aggregateRecords":
                aggregate((AggregateDataRequestParcel) args[1], (IAggregateRecordsResponseCallback) args[2]);
                return null;
            case "deleteUsingFiltersForSelf":
                delete((AttributionSource) args[0], (DeleteUsingFiltersRequestParcel) args[1], (IEmptyResponseCallback) args[2]);
                return null;
            default:
                throw new UnsupportedOperationException("Health Connect stand-in does not serve " + method.getName());
        }
    }

    private void insert(RecordsParcel parcel, IInsertRecordsResponseCallback callback) throws Exception {
        List<String> uids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) {
            uids.add(store((StepsRecordInternal) record).getUuid().toString());
        }
        callback.onResult(new InsertRecordsResponseParcel(uids));
    }

    /**
     * Returns the record that stands after the write: the new one, or the stored one that a version
     * not higher than its own leaves in place.
     */
    private StepsRecordInternal store(StepsRecordInternal record) {
        String clientId = record.getClientRecordId();
        for (int i = 0; i < records.size(); i++) {
            StepsRecordInternal stored = records.get(i);
            if (clientId != null && clientId.equals(stored.getClientRecordId())
                && record.getPackageName().equals(stored.getPackageName())) {
                if (record.getClientRecordVersion() <= stored.getClientRecordVersion()) {
                    return stored;
                }
                record.setUuid(stored.getUuid());
                records.set(i, record);
                return record;
            }
        }
        record.setUuid(UUID.randomUUID());
        records.add(record);
        return record;
    }

    private void read(ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback) throws Exception {
        if (request.getRecordType() != RecordTypeIdentifier.RECORD_TYPE_STEPS || request.getRecordIdFiltersParcel() != null) {
            throw new UnsupportedOperationException("Health Connect stand-in reads steps by time range only");
        }
        Comparator<StepsRecordInternal> order = Comparator.comparingLong(StepsRecordInternal::getStartTimeInMillis);
        List<StepsRecordInternal> matching = within(request.getStartTime(), request.getEndTime(), request.getPackageFilters())
            .stream().sorted(request.isAscending() ? order : order.reversed()).collect(Collectors.toList());
        // The page token is the offset of the next page; -1 means there is none.
        int from = (int) Math.max(0, request.getPageToken());
        int to = Math.min(matching.size(), from + request.getPageSize());
        List<RecordInternal<?>> page = new ArrayList<>(matching.subList(from, to));
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(page), to < matching.size() ? to : -1));
    }

    private void aggregate(AggregateDataRequestParcel request, IAggregateRecordsResponseCallback callback) throws Exception {
        Map<Integer, AggregateResult<?>> results = new TreeMap<>();
        for (int id : request.getAggregateIds()) {
            if (AggregationTypeIdMapper.getInstance().getAggregationTypeFor(id) != StepsRecord.STEPS_COUNT_TOTAL) {
                throw new UnsupportedOperationException("Health Connect stand-in totals steps only");
            }
            long total = 0;
            Set<String> origins = new TreeSet<>();
            for (StepsRecordInternal record : within(request.getStartTime(), request.getEndTime(), request.getPackageFilters())) {
                total += record.getCount();
                origins.add(record.getPackageName());
            }
            results.put(id, new AggregateResult<>(total).setDataOrigins(new ArrayList<>(origins)));
        }
        List<AggregateRecordsResponse<?>> responses = new ArrayList<>();
        responses.add(new AggregateRecordsResponse<>(results));
        callback.onResult(new AggregateDataResponseParcel(responses));
    }

    private void delete(AttributionSource source, DeleteUsingFiltersRequestParcel request, IEmptyResponseCallback callback) throws Exception {
        if (!request.usesIdFilters()) {
            throw new UnsupportedOperationException("Health Connect stand-in deletes by id only");
        }
        if (deletesBeforeFailure-- <= 0) {
            callback.onError(new HealthConnectExceptionParcel(
                new HealthConnectException(HealthConnectException.ERROR_INTERNAL, "delete failed")));
            return;
        }
        for (RecordIdFilter filter : request.getRecordIdFiltersParcel().getRecordIdFilters()) {
            records.removeIf(record -> record.getPackageName().equals(source.getPackageName())
                && (filter.getId() != null
                ? filter.getId().equals(record.getUuid().toString())
                : filter.getClientRecordId().equals(record.getClientRecordId())));
        }
        callback.onResult();
    }

    /**
     * Records that overlap the time range, from the given packages (all when none are given).
     */
    private List<StepsRecordInternal> within(long startMillis, long endMillis, List<String> packages) {
        return records.stream()
            .filter(record -> record.getEndTimeInMillis() > startMillis && record.getStartTimeInMillis() < endMillis)
            .filter(record -> packages.isEmpty() || packages.contains(record.getPackageName()))
            .collect(Collectors.toList());
    }
}
