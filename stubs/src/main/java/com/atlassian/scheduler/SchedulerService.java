// Stand-in for the host's job scheduler: runs the registered job runners on their schedules in this process.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * This is a concrete class, where the host's SchedulerService is an interface, and it lacks
 * methods such as scheduleJobWithGeneratedId and calculateNextRunTime.
 */
@Component
public class SchedulerService implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in this map and are lost on restart, whatever their run mode, whereas the
     * host's scheduler keeps RUN_ONCE_PER_CLUSTER jobs in its database.
     */
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });

    private static final class Job {
        final JobId id;
        final JobConfig config;
        ScheduledFuture<?> future;
        /** A one-time job that came due while its runner was not registered. */
        boolean waiting;

        Job(JobId id, JobConfig config) {
            this.id = id;
            this.config = config;
        }
    }

    public synchronized void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
        for (Job job : jobs.values()) {
            if (job.waiting && job.config.getJobRunnerKey().equals(key)) {
                job.waiting = false;
                arm(job, new Date());
            }
        }
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    /** Replaces any job with the same id. */
    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        if (jobId == null || config == null || config.getJobRunnerKey() == null) {
            throw new SchedulerServiceException("job id, config and runner key are required");
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, config);
        jobs.put(jobId, job);
        arm(job, config.getSchedule().firstRunTime(new Date()));
    }

    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    public JobDetails getJobDetails(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : details(job);
    }

    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        List<JobDetails> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(key)) {
                list.add(details(job));
            }
        }
        return list;
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    private JobDetails details(Job job) {
        return new JobDetails(job.id, job.config.getJobRunnerKey(), runners.containsKey(job.config.getJobRunnerKey()),
                job.config.getParameters());
    }

    private void arm(Job job, Date when) {
        long delay = Math.max(0, when.getTime() - System.currentTimeMillis());
        job.future = executor.schedule(() -> fire(job, when), delay, TimeUnit.MILLISECONDS);
    }

    private void fire(Job job, Date due) {
        JobRunner runner;
        synchronized (this) {
            if (jobs.get(job.id) != job) {
                return;
            }
            runner = runners.get(job.config.getJobRunnerKey());
            if (runner == null) {
                logger.warn("No runner registered for key {}; job {} skipped", job.config.getJobRunnerKey(), job.id);
                if (!next(job, due)) {
                    job.waiting = true;
                }
                return;
            }
        }
        try {
            JobRunnerResponse response = runner.runJob(new JobRunnerRequest(job.config));
            if (response != null && response.failed()) {
                logger.warn("Job {} failed: {}", job.id, response.message());
            }
        } catch (Throwable t) {
            logger.error("Job {} threw", job.id, t);
        }
        synchronized (this) {
            if (jobs.get(job.id) == job && !next(job, due)) {
                jobs.remove(job.id);
            }
        }
    }

    /** Arms the job's next run; false when its schedule has none. */
    private boolean next(Job job, Date due) {
        Date now = new Date();
        Date next = job.config.getSchedule().nextRunTime(due);
        if (next != null && next.before(now)) {
            next = job.config.getSchedule().nextRunTime(now);
        }
        if (next == null) {
            return false;
        }
        arm(job, next);
        return true;
    }
}
