/*
 * Keeps the last eight integers in a ring buffer with a running sum, so getAverage runs in
 * constant time; once eight are held, add overwrites the oldest.
 */
package com.mirera.android.droidproxyclient2;

public class RunningAverageBuffer {
    private int size;
    private final int capacity;
    private int head;
    private int tail;
    private int sum;
    private int [] buffer;

    public RunningAverageBuffer() {
        capacity = 8;
        buffer = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0};
        head = 0;
        tail = -1;
        size = 0;
        sum = 0;
    }

    /**
     * For example, after adding 1 through 8 the sum is 36; adding 10 then drops buffer[tail]=1,
     * giving 45, and moves tail to index 1.
     */
    public void add(int val) {
        if(tail == -1) {
            tail = 0;
            sum = val;
        } else {
            sum += val;
        }
        if(size<capacity) {
            size++;
        } else {
            sum -= buffer[tail];
            tail = (tail+1)%capacity;
        }

        buffer[head] = val;
        head = (head+1)%capacity;
    }

    public int getAverage() {
        int avg = 0;
        if(size<capacity) {
            // For a partial buffer, float division is truncated toward zero, so 7/3 gives 2; with
            // size 0 it is 0/0, which is NaN, and the cast turns it into 0.
            avg = (int)((float)sum/size);
        } else {
            // For a full buffer, shifting by 3 divides a non-negative sum by the capacity of 8, so
            // 45 gives 5.
            avg = sum>>>3;
        }
        return avg;
    }

    public void dumpBuffer() {
        System.out.println("size:"+size+", tail="+tail+", head="+head+", sum="+sum);
        System.out.print("[");
        for(int i=0; i<size; i++) {
            System.out.print(buffer[i]+" ");
        }
        System.out.print("]\n");
    }

}
